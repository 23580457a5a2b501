/*
 * Turns a RentalClaim into saved state and a dialog. importOrExplain stores the rental id, phone
 * and expiry in the "deepseeg_rental" preferences only when the claim has a phone, then shows
 * either a success or an explanation dialog. getCurrentRentalState later rebuilds a CurrentRental
 * from those same three keys.
 */
package com.cybetro.deepseeg.account;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.telegram.ui.ActionBar.AlertDialog;

/**
 * Keeps a claimed rental and tells the user about it. Signing the rented account into the host
 * app belongs to the host's sign-in flow.
 */
public abstract class DeepseegRentalSessionImporter {

    /** The rental in use: phone number and ISO-8601 expiry. */
    public static final class CurrentRental {
        public final String rentalId;
        public final String phone;
        public final String expiresAt;

        CurrentRental(String rentalId, String phone, String expiresAt) {
            this.rentalId = rentalId;
            this.phone = phone;
            this.expiresAt = expiresAt;
        }
    }

    public static void importOrExplain(Activity activity, DeepseegAccountApi.RentalClaim claim) {
        // When the activity is null or finishing, nothing is saved and no dialog appears.
        if (activity == null || activity.isFinishing()) return;
        String title;
        String message;
        // Only the phone decides whether a claim is usable; ok and error are not checked. A failed
        // claim lands here and shows its state, or "未知" when the state is empty.
        if (claim == null || TextUtils.isEmpty(claim.phone)) {
            title = "暂时无法使用该租号";
            message = "领取结果里没有可用的号码（状态：" + (claim == null || TextUtils.isEmpty(claim.state) ? "未知" : claim.state)
                    + "）。请稍后回到 DeepSeeg 重新领取，或联系客服。";
        } else {
            // Overwrites any earlier rental. putString with null acts as remove, so a missing
            // rentalId or expiresAt clears that key instead of keeping the old value.
            prefs(activity).edit()
                    .putString("rental_id", claim.rentalId)
                    .putString("phone", claim.phone)
                    .putString("expires_at", claim.expiresAt)
                    .apply();
            title = "租号已领取";
            message = "号码：" + claim.phone + "\n到期时间：" + (TextUtils.isEmpty(claim.expiresAt) ? "未知" : claim.expiresAt)
                    + "\n\n用这个号码登录即可使用；到期前可在「租号状态」里续费。";
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("好的", null)
                .create().show();
    }

    /** Null when no rental has been claimed. */
    public static CurrentRental getCurrentRentalState(Context context) {
        SharedPreferences prefs = prefs(context);
        String phone = prefs.getString("phone", null);
        // Only the phone marks a rental as present. rental_id and expires_at may still come back
        // null.
        if (TextUtils.isEmpty(phone)) return null;
        return new CurrentRental(prefs.getString("rental_id", null), phone, prefs.getString("expires_at", null));
    }

    private static SharedPreferences prefs(Context context) {
        // Goes through the application context, so an activity or any other context opens the same
        // preferences file.
        return context.getApplicationContext().getSharedPreferences("deepseeg_rental", Context.MODE_PRIVATE);
    }
}
