/*
 * Holds an ordered list of key/value Params whose fields start as null.
 */
package app.http;

import java.util.ArrayList;

public class RequestParams {

    public static class Param{
        public String key = null;
        public String value = null;
    }
    public ArrayList<Param> params = new ArrayList<>();
}
