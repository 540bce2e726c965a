// Stand-in for the Intercom SDK (no chat service here): user attributes as a map.
package io.intercom.android.sdk;

import java.util.HashMap;
import java.util.Map;

public class UserAttributes {
    public final Map<String, Object> attributes;

    private UserAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public static class Builder {
        private final Map<String, Object> attributes = new HashMap<>();

        public Builder withEmail(String email) {
            attributes.put("email", email);
            return this;
        }

        /**
         * Unlike Intercom, custom attributes join email in one map, and their values are not
         * checked.
         */
        public Builder withCustomAttribute(String key, Object value) {
            attributes.put(key, value);
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(attributes);
        }
    }
}
