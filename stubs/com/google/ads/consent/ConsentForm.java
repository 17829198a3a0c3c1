/*
 * Stand-in for the consent library's ConsentForm (an ad service that can't be had here). Loading
 * reports loaded; showing opens a plain dialog with the options that the builder enabled, and a
 * choice sets the consent status and reaches onConsentFormClosed.
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {

    private final Builder builder;

    private ConsentForm(Builder builder) {
        this.builder = builder;
    }

    public void load() {
        builder.listener.onConsentFormLoaded();
    }

    public void show() {
        final List<ConsentStatus> choices = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        if (builder.personalizedAdsOption) {
            choices.add(ConsentStatus.PERSONALIZED);
            labels.add("Personalised ads");
        }
        if (builder.nonPersonalizedAdsOption) {
            choices.add(ConsentStatus.NON_PERSONALIZED);
            labels.add("Non-personalised ads");
        }
        new AlertDialog.Builder(builder.context)
                .setTitle("Privacy policy: " + builder.privacyUrl)
                .setCancelable(false)
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConsentStatus status = choices.get(which);
                        ConsentInformation.getInstance(builder.context).setConsentStatus(status);
                        // userPrefersAdFree is always false here, because the stub offers no
                        // ad-free choice; the library passes true when the user picks its ad-free
                        // option.
                        builder.listener.onConsentFormClosed(status, false);
                    }
                })
                .show();
        builder.listener.onConsentFormOpened();
    }

    public static class Builder {

        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalizedAdsOption;
        private boolean nonPersonalizedAdsOption;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedAdsOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedAdsOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
