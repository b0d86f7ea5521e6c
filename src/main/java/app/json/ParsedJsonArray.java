/*
 * A JSONArray whose getJSONObject rebuilds the element key by key as a ParsedJsonObject, giving it
 * null-returning getters. Values are shared by reference, but adding or removing keys on the
 * result leaves the array untouched.
 */
package app.json;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParsedJsonArray extends JSONArray
{
	@Override
	public ParsedJsonObject getJSONObject(int index) throws JSONException
	{
		return toParsedObject(super.getJSONObject(index));
	}
	
	private ParsedJsonObject toParsedObject(JSONObject object) throws JSONException
	{
		if (object == null || object.keys() == null)
			return null;
		
		ParsedJsonObject result = new ParsedJsonObject();
		Iterator<String> keys = object.keys();
		
        while (keys.hasNext())
        {
        	String key = keys.next();
        	
        	result.put(key, object.get(key));
        }
        
        return result;
	}
}
