/*
 * Reads and writes VastAbsoluteProgressTracker.Companion values for Gson by delegating to the
 * value's own fromJson and toJson methods. A JSON null becomes a Java null on input, and a null
 * value becomes a JSON null on output, so the delegates never see null. The stored Gson, reader
 * and writer are forwarded unchanged to each delegate call.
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

public class OptimizedVastAbsoluteProgressTrackerCompanionTypeAdapter extends TypeAdapter implements OptimizedAdapter {
    
    private Gson gson;
    private OptimizedJsonReader optimizedJsonReader;
    private OptimizedJsonWriter optimizedJsonWriter;
    
    public OptimizedVastAbsoluteProgressTrackerCompanionTypeAdapter(Gson gson, OptimizedJsonReader optimizedJsonReader, OptimizedJsonWriter optimizedJsonWriter) {
        this.gson = gson;
        this.optimizedJsonReader = optimizedJsonReader;
        this.optimizedJsonWriter = optimizedJsonWriter;
    }

    @Override
    public Object read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
          // Without skipping, the unread null token would be left for whatever reads next.
          reader.skipValue();
          return null;
        }
        final VastAbsoluteProgressTracker.Companion result = new VastAbsoluteProgressTracker.Companion();
        result.fromJson(this.gson, reader, optimizedJsonReader);
        return result;
    }    

    @Override
    public void write(JsonWriter writer, Object value) throws IOException {
        // Any non-null value must be a VastAbsoluteProgressTracker.Companion, or the cast below
        // throws ClassCastException.
        if (value == null) {
          writer.nullValue();
          return;
        }
        ((VastAbsoluteProgressTracker.Companion) value).toJson(this.gson, writer, optimizedJsonWriter);
    }
}
