package com.cybetro.deepseeg.aidl;

parcelable VpnStatus;
