/*
 * Reads and writes VastIconConfig objects for Gson, and each object's fromJson and toJson do the
 * field work. This adapter maps JSON null to Java null and back before delegating anything. The
 * Gson, reader and writer given to the constructor are forwarded on each call.
 */
package com.mopub.mobileads;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import json.optimizer.runtime.OptimizedAdapter;
import json.optimizer.runtime.OptimizedJsonReader;
import json.optimizer.runtime.OptimizedJsonWriter;

import java.io.IOException;

public class OptimizedVastIconConfigTypeAdapter extends TypeAdapter implements OptimizedAdapter {
    
    private Gson gson;
    private OptimizedJsonReader optimizedJsonReader;
    private OptimizedJsonWriter optimizedJsonWriter;
    
    public OptimizedVastIconConfigTypeAdapter(Gson gson, OptimizedJsonReader optimizedJsonReader, OptimizedJsonWriter optimizedJsonWriter) {
        this.gson = gson;
        this.optimizedJsonReader = optimizedJsonReader;
        this.optimizedJsonWriter = optimizedJsonWriter;
    }

    @Override
    public Object read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
          // Skipping the null keeps the reader aligned with the next value in the stream.
          reader.skipValue();
          return null;
        }
        // Created empty here, then populated by fromJson.
        final VastIconConfig result = new VastIconConfig();
        result.fromJson(this.gson, reader, optimizedJsonReader);
        return result;
    }    

    @Override
    public void write(JsonWriter writer, Object value) throws IOException {
        // Null is written directly, since toJson needs a non-null receiver.
        if (value == null) {
          writer.nullValue();
          return;
        }
        ((VastIconConfig) value).toJson(this.gson, writer, optimizedJsonWriter);
    }
}
