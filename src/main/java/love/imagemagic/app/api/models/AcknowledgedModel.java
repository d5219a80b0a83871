/*
 * Carries one acknowledged flag, marked @Expose so Gson includes it.
 */
package love.imagemagic.app.api.models;

import com.google.gson.annotations.Expose;

public class AcknowledgedModel {
    @Expose
    public boolean acknowledged;
}
