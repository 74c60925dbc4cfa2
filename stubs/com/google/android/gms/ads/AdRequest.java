// Stand-in for com.google.android.gms.ads.AdRequest of the Google Mobile Ads SDK (not served
// here): the targeting of one ad request, built with AdRequest.Builder. It only keeps what the
// builder was given; nothing is ever requested.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class AdRequest {

    public static final int GENDER_UNKNOWN = 0;
    public static final int GENDER_MALE = 1;

    private final int gender;
    private final Date birthday;
    private final String contentUrl;
    private final Set<String> keywords;
    private final List<Object> networkExtras;

    private AdRequest(Builder builder) {
        this.gender = builder.gender;
        this.birthday = builder.birthday;
        this.contentUrl = builder.contentUrl;
        this.keywords = Collections.unmodifiableSet(new LinkedHashSet<>(builder.keywords));
        this.networkExtras = Collections.unmodifiableList(new ArrayList<>(builder.networkExtras));
    }

    public int getGender() {
        return gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public Set<String> getKeywords() {
        return keywords;
    }

    public List<Object> getNetworkExtras() {
        return networkExtras;
    }

    public static final class Builder {
        private int gender = GENDER_UNKNOWN;
        private Date birthday;
        private String contentUrl;
        private final Set<String> keywords = new LinkedHashSet<>();
        private final List<Object> networkExtras = new ArrayList<>();

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public Builder setBirthday(Date birthday) {
            this.birthday = birthday;
            return this;
        }

        public Builder setContentUrl(String contentUrl) {
            // Stored as given, null included, while the Mobile Ads SDK rejects a null content URL
            // here.
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        /**
         * Extras for a mediation network's adapter, kept with the request.
         */
        public Builder addNetworkExtras(Object extras) {
            // Accepts and keeps any object, while the SDK's method takes only a NetworkExtras
            // instance.
            networkExtras.add(extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
