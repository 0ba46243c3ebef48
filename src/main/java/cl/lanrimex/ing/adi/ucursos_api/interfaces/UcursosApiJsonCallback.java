package cl.lanrimex.ing.adi.ucursos_api.interfaces;

import android.content.Context;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.UcursosErrorCodes;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Llamada de regreso que interpreta el cuerpo de la respuesta como JSON y entrega un JSONObject
 * o un JSONArray a onUcursosApiSuccess(Object). Un cuerpo que no es JSON se entrega como error
 * UcursosRequestJsonError.
 */
public abstract class UcursosApiJsonCallback implements UcursosApiCallback {

    /**
     * Contexto con el que se creó; puede ser null (por ejemplo, un fragment ya sin activity).
     */
    protected Context context;

    public UcursosApiJsonCallback(Context context) {
        this.context = context;
    }

    /**
     * @param response JSONObject o JSONArray de la respuesta.
     */
    public abstract void onUcursosApiSuccess(Object response);

    @Override
    public void onUcursosApiSuccess(byte[] response) {
        // The body is always read as UTF-8.
        String body = new String(response, Charset.forName("UTF-8"));
        Object json;
        try {
            // nextValue parses only the first value and ignores anything after it; an empty or
            // malformed body throws and ends up as null.
            json = new JSONTokener(body).nextValue();
        } catch (JSONException e) {
            json = null;
        }

        // A bare string, number or boolean parses but is not accepted: only an object or an array
        // counts as success.
        if (json instanceof JSONObject || json instanceof JSONArray) {
            onUcursosApiSuccess(json);
        } else {
            // The raw body travels as the server response. Without a context the message is null,
            // because no string resource can be read.
            onUcursosApiError(new UcursosError(
                    context != null
                            ? context.getString(R.string.api_error_invalid_server_response)
                            : null,
                    body,
                    UcursosErrorCodes.UcursosRequestJsonError));
        }
    }

    /**
     * Does nothing unless overridden, and that includes the invalid-JSON error raised above.
     */
    @Override
    public void onUcursosApiError(UcursosError error) {
    }

    @Override
    public void onUcursosApiPostExecution() {
    }
}
