/*
 * Maps VastTracker.MessageType constants to integer codes using the optimized reader's readCode
 * and writer's writeCode. Read and write share one table, so TRACKING_URL is written as 31 and 31
 * reads back as TRACKING_URL. Read does no JSON-null check and sends each token to readCode, while
 * write turns a null value into a JSON null.
 */
package com.mopub.mobileads;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import json.optimizer.runtime.OptimizedAdapter;
import json.optimizer.runtime.OptimizedJsonReader;
import json.optimizer.runtime.OptimizedJsonWriter;

import java.io.IOException;

public class OptimizedVastTrackerMessageTypeTypeAdapter extends TypeAdapter implements OptimizedAdapter {
    
    private Gson gson;
    private OptimizedJsonReader optimizedJsonReader;
    private OptimizedJsonWriter optimizedJsonWriter;
    
    public OptimizedVastTrackerMessageTypeTypeAdapter(Gson gson, OptimizedJsonReader optimizedJsonReader, OptimizedJsonWriter optimizedJsonWriter) {
        this.gson = gson;
        this.optimizedJsonReader = optimizedJsonReader;
        this.optimizedJsonWriter = optimizedJsonWriter;
    }

    @Override
    public Object read(JsonReader reader) throws IOException {
        // The integer comes from the shared optimizedJsonReader, and the switch then selects the
        // constant.
        int code = optimizedJsonReader.readCode(reader);
        switch (code) {
            case 22: // QUARTILE_EVENT
                return VastTracker.MessageType.QUARTILE_EVENT;
            case 31: // TRACKING_URL
                return VastTracker.MessageType.TRACKING_URL;
            // Any other code, for example 23, gives null instead of an exception.
            default:
                return null;
        }
    }    

    @Override
    public void write(JsonWriter writer, Object value) throws IOException {
        if (value == null) {
          writer.nullValue();
          return;
        }
        // Enum constants are compared by identity; an unmatched value is written as -1, which read
        // then returns as null through the default branch.
        optimizedJsonWriter.writeCode(writer, 
            value == VastTracker.MessageType.QUARTILE_EVENT ? 22 :  // QUARTILE_EVENT
            value == VastTracker.MessageType.TRACKING_URL ? 31 :  // TRACKING_URL
            -1 // UNKNOWN
        );
    }
}
