/*
 * Builds Gson instances with custom deserializers for the app's model types and offers two string
 * conversions. ArticleLayoutConfig, ArticleViewItem and ActionItem are read through
 * ArticleLayoutConfig2, ArticleViewItem2 and ActionItem2, and MainMenuItem lists accept either an
 * array or a single object. Most deserializer failures are caught: the value becomes null, an
 * error is shown through ErrorsHandler, and the parsing thread sleeps four seconds.
 * getJsonFromPlace flattens a Place into a JSON object of strings, and getLinearColorFromString
 * parses a gradient description into a LinearColor.
 */
package com.eldarix.ae.helpers;

import com.eldarix.ae.models.ActionItem;
import com.eldarix.ae.models.ActionItem2;
import com.eldarix.ae.models.ArticleLayoutConfig;
import com.eldarix.ae.models.ArticleLayoutConfig2;
import com.eldarix.ae.models.ArticleViewItem;
import com.eldarix.ae.models.ArticleViewItem2;
import com.eldarix.ae.models.LinearColor;
import com.eldarix.ae.models.MainMenuItem;
import com.google.android.gms.location.places.Place;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class JsonParseHelper {
	/**
	 * Cached by getGson, which still calls create() each time, so every getGson call returns a new
	 * Gson with the same adapters.
	 */
	private static GsonBuilder gsonBuilder = null;


	/**
	 * Returns a fresh builder on each call, independent of the cached one.
	 */
	public static GsonBuilder getGsonBuilder(){
		GsonBuilder v = new GsonBuilder();
		v.registerTypeAdapter(ArticleLayoutConfig.class,new ArticleLayoutConfigDeserializer());
		v.registerTypeAdapter(ArticleViewItem.class,new ArticleViewItemDeserializer());
		v.registerTypeAdapter(ActionItem.class,new ActionDeserializer());

		MenuArrayDeserializer d = new MenuArrayDeserializer();
		// The TypeToken captures the generic type, so this adapter applies only to
		// ArrayList<MainMenuItem> and not to other lists.
		Type t = new TypeToken<ArrayList<MainMenuItem>>() {}.getType();
		v.registerTypeAdapter(t,d);

		return v;
	}

	public static Gson getGson(){
		if(gsonBuilder == null){
			gsonBuilder = getGsonBuilder();
		}
		return gsonBuilder.create();
	}

    public static String getJsonFromPlace(Place place) {
        HashMap<String,String> fieldsToSend = new HashMap<String,String>();

        // Name and address are required here, since toString is called on them directly. id,
        // lat/lon and types are added only when present, and types is written in the list's
        // toString form, e.g. "[1, 2]".
        fieldsToSend.put("name",place.getName().toString());
        fieldsToSend.put("address",place.getAddress().toString());

        if (place.getId() != null) {
        	fieldsToSend.put("id",place.getId().toString());
		}

        if (place.getLatLng() != null) {
        	fieldsToSend.put("lat",Double.toString(place.getLatLng().latitude));
        	fieldsToSend.put("lon",Double.toString(place.getLatLng().longitude));
		}

        if (place.getPlaceTypes() != null) {
            fieldsToSend.put("type",place.getPlaceTypes().toString());
        }

        String valueToSend = getGson().toJson(fieldsToSend);
        return valueToSend;
    }
	
    /**
     * The input is comma-separated. An optional first token is "<n>deg", followed by hex colors
     * without '#', each optionally followed by a space and an integer percentage. For
     * "90deg,ff0000 0%,0000ff 100%" the degrees are 90, the colors come from "#ff0000" and
     * "#0000ff", and the locations are 0.0 and 1.0.
     */
    public static LinearColor getLinearColorFromString(String backgroundLinearColor) {
        LinearColor linearColor = new LinearColor();
        List<String> arr = Arrays.asList(backgroundLinearColor.split(","));
        List<Integer> colorsArray = new ArrayList<Integer>();
        List<Float> locationArray = new ArrayList<Float>(); 
        
        for (int i=0; i < arr.size(); i++) {
            String color = arr.get(i);
                // A "deg" token is recognized only in the first position; anywhere else it is
                // treated as a color.
                if (i == 0 && color.contains("deg")) {
                    linearColor.setDegrees(Integer.valueOf(color.replace("deg", "")));
                } else {
                    if (color.contains("%")) {
                        // The '%' is removed before splitting on the space, so "ff0000 50%" gives
                        // color "ff0000" and location 50/100 = 0.5.
                        List<String> components = Arrays.asList(color.replace("%", "").split(" "));
                        String locationString = components.get(1);                        
                        locationArray.add(Integer.valueOf(locationString)/ 100.0F);
                        color = components.get(0);
                    }
                    Integer colorToAdd = DynamicParamsHelper.convertToColor("#" + color );
                    // One unparseable color makes the whole result null.
                    if ( colorToAdd == null) {
                        Logger.d("aetrace", "Invalid color while parsing LinearColor "+color);
                        return null;
                    }
                    colorsArray.add(colorToAdd);
                }
        }
        
        // Locations are kept only when every color has one. If no color has one, the list is
        // simply left unset. A partial set, such as two colors with one percentage, is logged and
        // dropped.
        if (locationArray.size() == colorsArray.size()) {
            float[] locations = new float[locationArray.size()];
            for (int i=0; i < locationArray.size(); i++) {
                locations[i] = locationArray.get(i).floatValue();
            }
            linearColor.setLocations(locations);
        } 
        else if (!locationArray.isEmpty()) {
            Logger.e("aetrace", "Invalid LinearColor locations array are less than colors array " +linearColor);
        }

        int[] colors = new int[colorsArray.size()];
        for (int i=0; i < colorsArray.size(); i++) {
            colors[i] = colorsArray.get(i).intValue();
        }
        linearColor.setColors(colors);
        return linearColor;
    }
    
    private static class MenuArrayDeserializer implements JsonDeserializer<ArrayList<MainMenuItem>> {
        @Override
        public ArrayList<MainMenuItem> deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {    	
            // An array is read element by element, and failing elements are printed and skipped. A
            // single object is wrapped in a one-element list, with its errors not caught here. Any
            // other JSON gives null.
            final ArrayList<MainMenuItem> ret;
            if (json.isJsonArray()) {
                final JsonArray jsonArray = json.getAsJsonArray();
                ret = new ArrayList<MainMenuItem>();
                for (JsonElement e : jsonArray) {            	
	           		try {  		   
	           			ret.add((MainMenuItem) context.deserialize(e, MainMenuItem.class));
	           		}catch (Exception ex){
                        ex.printStackTrace();
	           		}
                }
            } else  if (json.isJsonObject()) {
                ret = new ArrayList<MainMenuItem>();
                ret.add((MainMenuItem) context.deserialize(json.getAsJsonObject(), MainMenuItem.class));
            } else {
                ret = null;
            }
            
            return ret;
        }
    }
    
    private static class ArticleLayoutConfigDeserializer implements  JsonDeserializer<ArticleLayoutConfig> {
		/**
		 * Used when a config arrives as a JSON string holding JSON text. It has only the menu-list
		 * adapter, so nested items in that text are read by Gson's default reflection, not by the
		 * other adapters in this class.
		 */
		private Gson gsonForStingParsing;

		ArticleLayoutConfigDeserializer() {
			final GsonBuilder builder = new GsonBuilder();
			final Type t = new TypeToken<ArrayList<MainMenuItem>>() {
			}.getType();
			final MenuArrayDeserializer d = new MenuArrayDeserializer();
			builder.registerTypeAdapter(t, d);
			this.gsonForStingParsing = builder.create();
		}
		
        @Override
        public ArticleLayoutConfig deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {  	
             ArticleLayoutConfig ret = null;
             if(json.isJsonPrimitive()){
            	 // Strings shorter than five characters are taken to mean no config and give null.
            	 // Longer strings are parsed as JSON text, and a parse failure is printed and
            	 // leaves null.
            	 if(json.getAsString().length()<5){
            		 ret = null;
            	 }else{
            		 try {
                         ret = this.gsonForStingParsing.fromJson(json.getAsString(), ArticleLayoutConfig2.class);
                     }catch (Exception ex){
                         ex.printStackTrace();
                     }
            	 }
             }else{
             	
             	try {
                     // Deserializing as ArticleLayoutConfig2 rather than ArticleLayoutConfig keeps
                     // the context from sending the element back to this exact-type adapter.
                     ret = (ArticleLayoutConfig) context.deserialize(json, ArticleLayoutConfig2.class);
                 }catch (Exception ex) {
                    ErrorsHandler.showError("Invalid json: ", ex.getLocalizedMessage() + json.toString(), false);
                    ex.printStackTrace();

                    try {
                        // After the error is shown, the parsing thread is held four seconds and
                        // the config stays null.
                        Thread.sleep(4000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                 }
             }
             
             return ret;
        };
	
    }
    
   private static class ArticleViewItemDeserializer implements JsonDeserializer<ArticleViewItem> {
    	 @Override
         public ArticleViewItem deserialize(JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {			 

             ArticleViewItem ret = null;

             try {
            	 // Only the first element of an array is used. An empty array throws inside the
            	 // try, so it goes to the error path and returns null.
            	 if(json.isJsonArray()){
            		 json = ((JsonArray)json).get(0);
                 }
            	 // Like the config adapter, this deserializes as ArticleViewItem2 so the call does
            	 // not come back into this adapter.
            	 ret = (ArticleViewItem) context.deserialize(json, ArticleViewItem2.class);
             }catch (Exception ex){
            	ErrorsHandler.showError("Invalid json for item: ", ex.getLocalizedMessage() + json.toString(), false);
                 ex.printStackTrace();
                 try {
                     Thread.sleep(4000);
                 } catch (Exception e) {
                     e.printStackTrace();
                 }
             }

             return ret;
        };     
    }

	private static class ActionDeserializer implements JsonDeserializer<ActionItem> {
		@Override
		public ActionItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			ActionItem a = null;
			try {
				// A primitive value such as a string or number yields no action; objects are read
				// as ActionItem2.
				if(json.isJsonPrimitive()){
					a = null;
				}else{
					a = (ActionItem) context.deserialize(json, ActionItem2.class);
				}
			}catch (Exception ex){
				ErrorsHandler.showError("Invalid json for item: ", ex.getLocalizedMessage() + json.toString(), false);
				ex.printStackTrace();
				try { Thread.sleep(4000); } catch (Exception e) { e.printStackTrace(); }
			}
			return a;
		}
	}



}
