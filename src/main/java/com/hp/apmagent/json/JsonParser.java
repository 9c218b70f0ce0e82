/*
 * Converts the agent's model objects to and from JSON text with Gson. Every writer builds a new
 * Gson or GsonBuilder on each call, so no settings carry over from one call to the next. Three
 * nested serializers set the exact keys for ProvisionData, JobSecurityBlock and JobPayload, and
 * they apply only where a writer registers them. The readers turn org.json input into typed
 * objects by parsing its toString text. parseOrigJobPayloads collects job payload objects from a
 * Gson JsonArray into a map keyed by their id.
 */
package com.hp.apmagent.json;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.hp.util.ApiException;
import com.hp.util.Logger;
import com.hp.apmagent.analytics.model.AnalyticsPayloadSerializer;
import com.hp.apmagent.analytics.model.KinesisAnalyticsPayload;
import com.hp.apmagent.model.EventPayload;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.model.JobPayload;
import com.hp.apmagent.model.JobPayloadResponse;
import com.hp.apmagent.model.JobResponseWrapper;
import com.hp.apmagent.model.JobSecurityBlock;
import com.hp.apmagent.model.ProvisionData;
import com.hp.apmagent.model.Result;
import com.hp.apmagent.model.SecurityBlock;
import com.hp.apmagent.model.UpdateEvent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides the JSON parsing functionality. Uses GSON library internally.
 * 
 */
public class JsonParser {

    /**
     * Log tag for the Logger calls in parseOrigJobPayloads.
     */
    private static final String LOG_TAG = JsonParser.class.getSimpleName();
	
    /**
     * Writes a ProvisionData as a JsonObject with fixed snake_case keys. serialize casts its
     * argument, so registering this class for any other type fails with ClassCastException.
     */
    public static class ProvisionDataSerializer implements JsonSerializer {
        @Override
        public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
            return serializeProvisionData((ProvisionData) src, typeOfSrc, context);
        }
        
        /**
         * Each field passes through context.serialize, so Gson's own rules apply to its value. The
         * five fixed keys are always added, whatever their value, but "parent" is added only when
         * it is non-null, so otherwise the key is simply absent.
         */
        public JsonElement serializeProvisionData(ProvisionData src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jo = new JsonObject();
            jo.add("owner_email", context.serialize(src.owner_email));
            jo.add("owner_displayname", context.serialize(src.owner_displayname));
            jo.add("company_name", context.serialize(src.company_name));
            jo.add("timestamp", context.serialize(src.timestamp));
            jo.add("server_public_key", context.serialize(src.server_public_key));
            if (src.parent != null) {
                jo.add("parent", context.serialize(src.parent));
            }
            
            return jo;
        }
    }
    
    /**
     * Writes a JobSecurityBlock with wire keys that differ from its m-prefixed field names, for
     * example mDevicePublicKey becomes "device_pub_key". Keys appear in the order they are added.
     */
    public static class JobSecurityBlockSerializer implements JsonSerializer {
        @Override
        public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
            return serializeBlock((JobSecurityBlock) src, typeOfSrc, context);
        }
        
        public JsonElement serializeBlock(JobSecurityBlock src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jo = new JsonObject();
            jo.add("timestamp", context.serialize(src.mTimeStamp));
            jo.add("device_pub_key", context.serialize(src.mDevicePublicKey));
            jo.add("server_pub_key", context.serialize(src.mServerPubKey));
            jo.add("job_payload_hash", context.serialize(src.mJobPayloadHash));
            
            return jo;
        }
    }
    
    /**
     * Writes a JobPayload under fixed keys: mJobId goes out as "id" and mData as "parameters", and
     * the other fields keep snake_case names.
     */
    public static class JobPayloadSerializer implements JsonSerializer {
        @Override
        public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
            return serializeJobPayload((JobPayload) src, typeOfSrc, context);
        }
        
        public JsonElement serializeJobPayload(JobPayload src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jo = new JsonObject();
            jo.add("id", context.serialize(src.mJobId));
            jo.add("job_type", context.serialize(src.mJobType));
            jo.add("method", context.serialize(src.mMethod));
            jo.add("service_key", context.serialize(src.mServiceKey));
            jo.add("parameters", context.serialize(src.mData));
            jo.add("state", context.serialize(src.mState));
            
            return jo;
        }
    }
    
    /**
     * Parses the JSONObject's text with a default Gson. The Context argument is never read. A null
     * data throws NullPointerException, and Gson parse errors reach the caller as they are, not
     * wrapped the way fromJsonArray wraps them.
     */
    public static Object fromJsonObject(Context context, JSONObject data, Type type) {
        return new Gson().fromJson(data.toString(), type);
    }
	
    /**
     * Passes the Type explicitly so generic element types survive serialization. The Context
     * argument is never read.
     */
    public static String toJson(Context context, Object data, Type type) {
    	
    	return new Gson().toJson(data, type);
	}
	
	/**
	 * The serializer is registered for exactly KinesisAnalyticsPayload.class, so it controls how
	 * the top-level object is written.
	 */
	public static String toKinesisJson(KinesisAnalyticsPayload object) {
		// Register the custom serializer for the payload
		String jsonStr = new GsonBuilder()
				.registerTypeAdapter(KinesisAnalyticsPayload.class, new AnalyticsPayloadSerializer()).serializeNulls()
				.create().toJson(object);
		return jsonStr;

	}

	/**
	 * Same builder chain as toJobPayloadResponseJson, toJobResponseJson, toSecurityBlockJson,
	 * toUpdateEventJson and toJsonMap.
	 */
	public static String toEventJson(EventPayload object) {
		String jsonStr = new GsonBuilder().disableHtmlEscaping().create().toJson(object);
		return jsonStr;
	}

	/**
	 * Uses a plain default Gson with no builder options, as toResultJson and toJsonSimple also do.
	 */
	public static String toJobJson(Job object) {
		String jsonStr = new Gson().toJson(object);
		return jsonStr;
	}

	public static String toJobPayloadResponseJson(JobPayloadResponse object) {
		String jsonStr = new GsonBuilder().disableHtmlEscaping().create()
				.toJson(object);
		return jsonStr;
	}

	public static String toJobResponseJson(JobResponseWrapper object) {
		String jsonStr = new GsonBuilder().disableHtmlEscaping().create()
				.toJson(object);
		return jsonStr;
	}

	/**
	 * The registered JobSecurityBlockSerializer writes the top-level object, so its four keys are
	 * the whole output.
	 */
	public static String toJobSecurityBlockJson(JobSecurityBlock object) {
		String jsonStr = new GsonBuilder().disableHtmlEscaping()
				.registerTypeAdapter(JobSecurityBlock.class, new JobSecurityBlockSerializer())
				.create().toJson(object);
		return jsonStr;

	}

	/**
	 * ProvisionDataSerializer writes the top-level object, so a null parent leaves out the
	 * "parent" key.
	 */
	public static String toProvisionDataJson(ProvisionData object) {
		String jsonStr = new GsonBuilder().disableHtmlEscaping().serializeNulls()
				.registerTypeAdapter(ProvisionData.class, new ProvisionDataSerializer()).create()
				.toJson(object);
		return jsonStr;
	}

	public static String toResultJson(Result object) {
		String jsonStr = new Gson().toJson(object);
		return jsonStr;
	}

	public static String toSecurityBlockJson(SecurityBlock object) {
		String jsonStr = new GsonBuilder().disableHtmlEscaping().create()
				.toJson(object);
		return jsonStr;
	}
	
	public static String toUpdateEventJson(UpdateEvent object) {
		String jsonStr = new GsonBuilder().disableHtmlEscaping().create().toJson(object);
		return jsonStr;
	}
	
	/**
	 * Applies one more builder option before the chain shared with toJsonMap.
	 */
	public static String toJsonFiltered(Object object) {
		
		String jsonStr = new GsonBuilder()
		.excludeFieldsWithoutExposeAnnotation()
		.disableHtmlEscaping()
		.create()
		.toJson(object);
		
		return jsonStr;
	}
	
	public static String toJsonMap(HashMap<?, ?> data) {
		String jsonStr = new GsonBuilder().disableHtmlEscaping().create()
				.toJson(data);
		return jsonStr;
	}
	
	public static String toJsonSimple(Object object) {
		String jsonStr = new Gson().toJson(object);
		return jsonStr;
	}

	/**
	 * The try block wraps every failure. A JsonSyntaxException becomes ApiException(6), and
	 * anything else becomes ApiException(0), including a NullPointerException from a null data.
	 */
	public static <T> ArrayList<T> fromJsonArray(Context context, JSONArray data, Type type) throws ApiException {

		ArrayList<T> valueToReturn = new ArrayList<T>();

		Gson gson = new Gson();

		try {
			// The cast is checked only against ArrayList. If the Type makes Gson build some other
			// collection class, the cast throws ClassCastException, which surfaces as
			// ApiException(0).
			valueToReturn = (ArrayList<T>) gson.fromJson(data.toString(), type);
		} catch (JsonSyntaxException e) {
			throw new ApiException(6);
		} catch (Exception e) {
			throw new ApiException(0);
		}

		return valueToReturn;

	}


	// handling of sub object
    public static HashMap<Integer, String> parseOrigJobPayloads(JsonArray jobsArray) {
    	
    	// A null or empty array returns null, not an empty map, so callers must check for null.
    	HashMap<Integer, String> valueToReturn = null;
    	
    	if( jobsArray != null) {
    	
	    	int arraySize = jobsArray.size();
	    	
	    	if(arraySize > 0) {
	    	
		    	valueToReturn = new HashMap<Integer, String>();
	
		    	for (int tempIndex = 0; tempIndex < arraySize; tempIndex++) {
	    	        JsonObject jo = null;
					// An element that fails the cast is logged and skipped, and the loop goes on
					// with the next index.
					try {
						jo = (JsonObject)jobsArray.get(tempIndex);
					} catch (Exception exp) {
						exp.printStackTrace();
					}
					
		    		if (null != jo) {
		    			
			    		JsonObject job = (JsonObject)new com.google.gson.JsonParser().parse(jo.toString());
		    	        // Only elements shaped {"job": {"job_payload": {...}}} add an entry, and
		    	        // any other shape is skipped without a log line.
		    	        if(job.has("job")) {
		    	            
		    	            JsonObject _job = job.getAsJsonObject("job");
		    	            if(_job.has("job_payload")) {
		    	            
		    	            	JsonObject jobPayload = _job.getAsJsonObject("job_payload");
		    	            	Logger.debug(LOG_TAG, "createOrigJobPayloadJsonMap jobPayloadObj str " + jobPayload.toString());
		    	        
			    	            // This int is the map key, and the value is the payload's full
			    	            // JSON text. If two payloads share an id, the later one replaces
			    	            // the earlier because HashMap.put overwrites.
			    	            int id = jobPayload.get("id").getAsInt();
			    	            Logger.debug(LOG_TAG, "createOrigJobPayloadJsonMap jobPayload id " + id);
					            valueToReturn.put(id, jobPayload.toString());
		    	            }
		    	        }
		    		}
		    		
	
		        }
	    	}
    	} 
    	
		return valueToReturn;
    }
    

}
