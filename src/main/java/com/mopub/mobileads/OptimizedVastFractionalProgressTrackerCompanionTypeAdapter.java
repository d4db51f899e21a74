/*
 * Reads and writes VastFractionalProgressTracker.Companion values for Gson; the value's own
 * fromJson and toJson perform the actual field handling. This adapter only deals with null: a JSON
 * null token returns null without building an object, and a null value writes a JSON null. The
 * Gson, reader and writer passed to the constructor are kept and forwarded on every read and
 * write.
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

public class OptimizedVastFractionalProgressTrackerCompanionTypeAdapter extends TypeAdapter implements OptimizedAdapter {
    
    private Gson gson;
    private OptimizedJsonReader optimizedJsonReader;
    private OptimizedJsonWriter optimizedJsonWriter;
    
    public OptimizedVastFractionalProgressTrackerCompanionTypeAdapter(Gson gson, OptimizedJsonReader optimizedJsonReader, OptimizedJsonWriter optimizedJsonWriter) {
        this.gson = gson;
        this.optimizedJsonReader = optimizedJsonReader;
        this.optimizedJsonWriter = optimizedJsonWriter;
    }

    @Override
    public Object read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
          // Consumes the null, since peek does not advance the reader.
          reader.skipValue();
          return null;
        }
        final VastFractionalProgressTracker.Companion result = new VastFractionalProgressTracker.Companion();
        result.fromJson(this.gson, reader, optimizedJsonReader);
        return result;
    }    

    @Override
    public void write(JsonWriter writer, Object value) throws IOException {
        // The null check has to come first, because the cast and toJson call below need an object.
        if (value == null) {
          writer.nullValue();
          return;
        }
        ((VastFractionalProgressTracker.Companion) value).toJson(this.gson, writer, optimizedJsonWriter);
    }
}
