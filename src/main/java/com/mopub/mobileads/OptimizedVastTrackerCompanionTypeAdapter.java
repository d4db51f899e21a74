/*
 * Converts VastTracker.Companion values between JSON and Java for Gson by delegating to the
 * value's own fromJson and toJson. A JSON null reads as null and a null value writes a JSON null,
 * without delegating. The stored Gson, reader and writer are passed into each call.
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

public class OptimizedVastTrackerCompanionTypeAdapter extends TypeAdapter implements OptimizedAdapter {
    
    private Gson gson;
    private OptimizedJsonReader optimizedJsonReader;
    private OptimizedJsonWriter optimizedJsonWriter;
    
    public OptimizedVastTrackerCompanionTypeAdapter(Gson gson, OptimizedJsonReader optimizedJsonReader, OptimizedJsonWriter optimizedJsonWriter) {
        this.gson = gson;
        this.optimizedJsonReader = optimizedJsonReader;
        this.optimizedJsonWriter = optimizedJsonWriter;
    }

    @Override
    public Object read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
          // Skips the null token so the reader advances past it.
          reader.skipValue();
          return null;
        }
        // Created empty here, then filled in place by fromJson.
        final VastTracker.Companion result = new VastTracker.Companion();
        result.fromJson(this.gson, reader, optimizedJsonReader);
        return result;
    }    

    @Override
    public void write(JsonWriter writer, Object value) throws IOException {
        // Non-null values must be VastTracker.Companion, or the cast throws ClassCastException.
        if (value == null) {
          writer.nullValue();
          return;
        }
        ((VastTracker.Companion) value).toJson(this.gson, writer, optimizedJsonWriter);
    }
}
