/*
 * Holds a token string marked @Expose for Gson; the package-private constructor leaves it null
 * until set.
 */
package love.imagemagic.app.api.models;

import com.google.gson.annotations.Expose;

public class AuthTokenModel {
    @Expose
    private String token;

    AuthTokenModel() {
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
