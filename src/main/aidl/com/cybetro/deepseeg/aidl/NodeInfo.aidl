package com.cybetro.deepseeg.aidl;

parcelable NodeInfo;
