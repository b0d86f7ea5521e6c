/*
 * Parses one page of a JSON list response into an immutable list plus its count and total, handing
 * each element to a caller-supplied ItemParser.
 */
package app.api.model;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagedList<Item> {
    
    public final List<Item> items;
    public final int count;
    public final int total;
    
    public interface ItemParser<Item> {
        Item parse(String s) throws ParseException, JSONException;
    }
    
    public PagedList(String s, final ItemParser<Item> itemParser) throws ParseException, JSONException {
        JSONObject json = new JSONObject(s);
        JSONArray itemsJson = json.getJSONArray("items");
        this.items = new ArrayList<>();
        for (int i = 0; i < itemsJson.length(); i++) {
            // Items keep their array order, and any element the parser rejects aborts the whole
            // page.
            this.items.add(itemParser.parse(itemsJson.getString(i)));
        }
        
        this.count = json.getInt("count");
        this.total = json.getInt("total");
        // limit, sort, order and page must be present or the constructor throws; sort and order
        // may be JSON null.
        int limit = json.getInt("limit");
        Object obj;
        obj = json.get("sort");
        String sort = obj != JSONObject.NULL ? obj.toString() : null;
        obj = json.get("order");
        String order = obj != JSONObject.NULL ? obj.toString() : null;
        int page = json.getInt("page");
    }
}
