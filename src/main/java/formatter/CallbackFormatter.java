/*
 * Static helpers that turn SDK results into the strings handed to Unity callbacks. A token becomes
 * three '|'-joined fields and an error becomes its enum constant name. Products, points and string
 * lists become JSON text. No method keeps state, so each reads its argument once and builds a new
 * string.
 */
package formatter;

import android.graphics.Point;

import com.lorvanor.sdk.Errors;
import com.lorvanor.sdk.auth.Token;
import com.lorvanor.sdk.pay.GCProduct;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns SDK values into the text sent to Unity.
 */
public class CallbackFormatter {

    /**
     * "accessToken|tokenType|expiresIn", e.g. "eyJ...|Bearer|3600".
     */
    public static String formatToken(Token token) {
        // The fields are joined without escaping, and string concatenation writes a null field as
        // the text "null".
        return token.getAccessToken() + "|"
                + token.getTokenType() + "|"
                + token.getExpiresIn();
    }

    /**
     * The GCError name, e.g. "TokenIsNull".
     */
    public static String formatError(Errors errors) {
        return errors.getError().name();
    }

    /**
     * One product as a JSON object with productID, channelProductID, amount and currency. Products
     * are joined with '|', so a '|' inside a value is written as its JSON escape.
     */
    public static String formatProduct(GCProduct product) {
        // The LinkedHashMap keeps insertion order, so the keys come out as productID,
        // channelProductID, amount, currency; the expected strings in PayTest.productLists depend
        // on that order.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("productID", product.getProductID());
        map.put("channelProductID", product.getChannelProductID());
        map.put("amount", product.getAmount());
        map.put("currency", product.getCurrency());
        // The replace runs after serialization, yet it only ever hits '|' inside string values,
        // because JSON syntax itself never writes that character. The escape is valid JSON, so a
        // parser reads back the original '|'.
        return new JSONObject(map).toString().replace("|", "\\u007c");
    }

    /**
     * {"x":..,"y":..}
     */
    public static String pointToJson(Point point) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("x", point.x);
        map.put("y", point.y);
        return new JSONObject(map).toString();
    }

    /**
     * A JSON array of the strings, e.g. ["a","b"].
     */
    public static String listToJson(List<String> list) {
        return new JSONArray(list).toString();
    }
}
