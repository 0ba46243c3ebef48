package cl.lanrimex.ing.adi.ucursos.notifications;

import android.database.Cursor;
import android.text.TextUtils;

import cl.lanrimex.ing.adi.ucursos.utilities.DateUtilities;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Un mensaje push de U-Cursos.
 *
 * Asociado a una notificaci칩n que el usuario emitida (visible en el menu del tel칠fono) y entre
 * estas {@link UcursosNotificationHandler "agrupados"}). Cuando es agrupada es un elemento de
 * {@link UcursosNotificationsCenter}.
 *
 * Posee informaci칩n relacionada al evento en el servicio "web" (ID, fecha - date,
 * mensaje - descripcion, autor.. etc) y recursos gr치ficos para la notificaci칩n (t칤tulo -
 * atributo {@link #titulo}, icono - atributo {@link #image}, URL - atributo {@link #url}, etc).
 * Estos 칰ltimos se obtienen desde campos en el JSON que se leo en el mensaje push.
 */
public class UcursosNotification {

    private String id;
    private String canal;
    private String titulo;
    private String image;
    private String url;
    private String modulo;
    private String grupo;
    private String autor;
    private String cargo;
    private String descripcion;
    private String strDate;
    private String codigo;
    private Date date;

    /**
     * Crea una notificaci칩n U-Cursos a partir de sus atributos, provenientes del JSON del mensaje
     * push.
     *
     * @param data Atributos de de la notificaci칩n.
     * @throws ParseException No se pudo parsear la fecha.
     */
    public UcursosNotification(Map<String, String> data) throws ParseException {
        // Keys are the short names of the push payload. "c" must be present, because the module is
        // cut from it below.
        id = data.get("message_id");
        canal = data.get("c");
        titulo = data.get("t");
        url = data.get("u");
        descripcion = data.get("d");
        strDate = data.get("f");
        codigo = data.get("codigo");
        autor = data.get("autor");
        cargo = data.get("cargo");
        // A message without a group falls back to "GRUPO".
        grupo = data.get("g") == null ? "GRUPO" : data.get("g");
        // The module is the text after the last dot of the channel, e.g. "curso.foro" gives
        // "foro". A channel without a dot yields the whole string. A trailing dot yields an empty
        // module, which is rejected with a ParseException.
        modulo = canal.substring(canal.lastIndexOf(".") + 1);
        if (TextUtils.isEmpty(modulo))
            throw new ParseException(canal, 0);
        // The icon URL follows from the module, e.g. "foro" gives ".../servicios/foro.png".
        image = "https://www.u-cursos.cl/d/images/servicios/" + modulo + ".png";
        // "f" must be present and in the ISO_DATE_FORMATTER format, or construction fails.
        date = DateUtilities.ISO_DATE_FORMATTER.parse(strDate);
    }

    public String getId() {
        return id;
    }

    public String getCanal() {
        return canal;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    public String getModulo() { return modulo; }

    public String getGrupo() {
        return grupo;
    }

    public String getAutor() { return autor; }

    public String getCargo() {
        return cargo;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getStrDate() {
        return strDate;
    }

    public Date getDate() {
        return date;
    }

    public String toString(){
        return titulo + " " + canal;
    }

    /**
     * Crea un mensaje push a partir de un cursor de la base de datos.
     * Se crea a partir de un JSON virtual que copia los atributos del mensaje push.
     * @param cursor cursor desde una entrada en los feeds.
     * @return mensaje push.
     * @throws ParseException No se pudo parsear la fecha.
     */
    public static UcursosNotification fromCursor(Cursor cursor) throws ParseException {
        Map <String, String> data = new HashMap<>();

        data.put("message_id", cursor.getString(cursor.getColumnIndex("feed_id")));
        data.put("c", cursor.getString(cursor.getColumnIndex("channel")));
        data.put("t", cursor.getString(cursor.getColumnIndex("title")));
        data.put("i", cursor.getString(cursor.getColumnIndex("module_icon_url")));
        data.put("u", cursor.getString(cursor.getColumnIndex("url")));
        data.put("d", cursor.getString(cursor.getColumnIndex("description")));
        data.put("f", cursor.getString(cursor.getColumnIndex("date")));
        data.put("autor", cursor.getString(cursor.getColumnIndex("author_name")));
        data.put("cargo", cursor.getString(cursor.getColumnIndex("author_role_icon_url")));
        data.put("codigo", cursor.getString(cursor.getColumnIndex("code")));
        data.put("m", cursor.getString(cursor.getColumnIndex("module_")));
        data.put("g", cursor.getString(cursor.getColumnIndex("group_")));

        return new UcursosNotification(data);
    }
}
