package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Profile;

public class GetMyProfileResponse {
    protected Profile profile;

    public Profile getProfile() {
        return profile;
    }
}
