package cl.lanrimex.ing.adi.ucursos_api;

import android.text.TextUtils;

/**
 * Objeto simple para almacenar los tokens que entrega u-pasaporte.
 * Estos son el secret token (STE) y el access token, y están compuestos por strings sin
 * mucha organización.
 */
class UpasaporteCredentials {

    private String secretToken;
    private String accessToken;

    UpasaporteCredentials(String secretToken, String accessToken) {
        this.secretToken = secretToken;
        this.accessToken = accessToken;
    }

    String getSecretToken() {
        return secretToken;
    }

    String getAccessToken() {
        return accessToken;
    }

    /**
     * @return true si ambos access token y secret token son diferentes de null y vacíos.
     */
    boolean areValid() {
        // Both tokens are needed: one for the session cookie, the other to renew it later.
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(secretToken);
    }

    @Override
    public String toString() {
        // The output contains both tokens in plain text.
        return String.format("(%s,%s)", this.accessToken, this.secretToken);
    }
}
