/*
 * Extends JSONObject so that string, object and array getters return null for missing or null
 * keys. Nested objects and arrays come back as ParsedJsonObject and ParsedJsonArray copies that
 * keep that behaviour. getBoolean and getInt delegate unchanged and still throw for missing keys.
 */
package app.json;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// JSON object whose getters return null for missing or null keys instead of throwing.
public class ParsedJsonObject extends JSONObject
{
	public ParsedJsonObject()
	{
		super();
	}
	
	public ParsedJsonObject(String jsonString) throws JSONException
	{
		super(jsonString);
	}
	
	public String getStringOrEmpty(String itemName) throws JSONException
	{
		return getStringOrDefault(itemName, "");
	}
	
	/**
	 * Example: for {"a":null}, getStringOrDefault("a", "x") returns "x", just as it does when a is
	 * absent.
	 */
	public String getStringOrDefault(String itemName, String defaultResult) throws JSONException
	{
		String result = defaultResult;
		
		if (has(itemName) && isNull(itemName) == false)
			result = getString(itemName);
		
		return result;
	}
	
	@Override
	public Object get(String key) throws JSONException
	{
		Object result = null;
		
		if (has(key) && isNull(key) == false)
			result = super.get(key);
		
		return result;
	}
	
	@Override
	public boolean getBoolean(String key) throws JSONException
	{
		return super.getBoolean(key);
	}
	
	@Override
	public int getInt(String key) throws JSONException
	{
		return super.getInt(key);
	}
	
	// Only object elements of the array are kept.
	@Override
	public ParsedJsonArray getJSONArray(String key) throws JSONException
	{
		if (has(key) == false || isNull(key) == true)
			return null;
		
		ParsedJsonArray result = new ParsedJsonArray();
		// This get is the override above; a value that is not an array fails the cast with
		// ClassCastException.
		JSONArray array = (JSONArray)get(key);
		
		for (int i = 0; i < array.length(); i ++)
		{
			Object obj = array.get(i);
			
			if (obj instanceof JSONObject)
				result.put(toParsedObject((JSONObject)obj));
		}
		
		return result;
	}
	
	@Override
	public ParsedJsonObject getJSONObject(String key) throws JSONException
	{
		if (has(key) == false || isNull(key) == true)
			return null;
		
		return toParsedObject(super.getJSONObject(key));
	}
	
	@Override
	public String getString(String key) throws JSONException
	{
		if (has(key) == false || isNull(key) == true)
			return null;
		
		return super.getString(key);
	}
	
	/**
	 * Copies top-level keys into a new object; values, including nested JSON, are put by
	 * reference.
	 */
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
