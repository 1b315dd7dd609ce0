// Stand-in for the Zendesk SDK 1.x class com.zendesk.sdk.model.access.AnonymousIdentity: only the members this app calls.
package com.zendesk.sdk.model.access;

/**
 * An identity with no sign-in, described only by an optional name and email address.
 */
public class AnonymousIdentity implements Identity {

    private final String mName;
    private final String mEmail;

    private AnonymousIdentity(String name, String email) {
        mName = name;
        mEmail = email;
    }

    public String getName() {
        return mName;
    }

    public String getEmail() {
        return mEmail;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AnonymousIdentity)) {
            return false;
        }
        AnonymousIdentity other = (AnonymousIdentity) o;
        return (mName == null ? other.mName == null : mName.equals(other.mName))
                && (mEmail == null ? other.mEmail == null : mEmail.equals(other.mEmail));
    }

    @Override
    public int hashCode() {
        return 31 * (mName == null ? 0 : mName.hashCode()) + (mEmail == null ? 0 : mEmail.hashCode());
    }

    @Override
    public String toString() {
        return "AnonymousIdentity{name=" + mName + ", email=" + mEmail + "}";
    }

    public static class Builder {

        private String mName;
        private String mEmail;

        public Builder withNameIdentifier(String name) {
            mName = name;
            return this;
        }

        public Builder withEmailIdentifier(String email) {
            mEmail = email;
            return this;
        }

        public Identity build() {
            return new AnonymousIdentity(mName, mEmail);
        }
    }
}
