/*
 * Serializes VastAbsoluteProgressTracker objects for Gson by handing the stream to the object's
 * own fromJson and toJson. Null is caught before delegating: a JSON null reads back as null, and a
 * null value is written as a JSON null. The three constructor arguments are held for the adapter's
 * lifetime and forwarded on each read and write.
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

public class OptimizedVastAbsoluteProgressTrackerTypeAdapter extends TypeAdapter implements OptimizedAdapter {
    
    private Gson gson;
    private OptimizedJsonReader optimizedJsonReader;
    private OptimizedJsonWriter optimizedJsonWriter;
    
    public OptimizedVastAbsoluteProgressTrackerTypeAdapter(Gson gson, OptimizedJsonReader optimizedJsonReader, OptimizedJsonWriter optimizedJsonWriter) {
        this.gson = gson;
        this.optimizedJsonReader = optimizedJsonReader;
        this.optimizedJsonWriter = optimizedJsonWriter;
    }

    @Override
    public Object read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
          // Advances past the null token so the reader's position stays correct for the next
          // value.
          reader.skipValue();
          return null;
        }
        // A new tracker per read; fromJson populates it from the current token onward.
        final VastAbsoluteProgressTracker result = new VastAbsoluteProgressTracker();
        result.fromJson(this.gson, reader, optimizedJsonReader);
        return result;
    }    

    @Override
    public void write(JsonWriter writer, Object value) throws IOException {
        if (value == null) {
          writer.nullValue();
          return;
        }
        ((VastAbsoluteProgressTracker) value).toJson(this.gson, writer, optimizedJsonWriter);
    }
}
