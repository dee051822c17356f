// Stand-in for the openauth library's sign-in result (the library is not served here).
package fr.litarvan.openauth.microsoft;

public class MicrosoftAuthResult {

    private final Profile profile;
    private final String accessToken;
    private final String refreshToken;
    private final String xuid;
    private final String clientId;

    MicrosoftAuthResult(Profile profile, String accessToken, String refreshToken, String xuid, String clientId) {
        this.profile = profile;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.xuid = xuid;
        this.clientId = clientId;
    }

    public Profile getProfile() { return profile; }
    public String getAccessToken() { return accessToken; }
    public String getRefreshToken() { return refreshToken; }
    public String getXuid() { return xuid; }
    public String getClientId() { return clientId; }

    public static class Profile {
        private final String name;
        private final String id;

        Profile(String name, String id) {
            this.name = name;
            this.id = id;
        }

        public String getName() { return name; }
        public String getId() { return id; }
    }
}
