/*
 * Bridges Gson streaming and VastCompanionAdConfig by creating an instance and letting its
 * fromJson read it, or letting its toJson write it. JSON null and Java null map to each other
 * before any delegation happens. The Gson instance, reader and writer stored at construction go
 * unchanged into each delegate call.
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

public class OptimizedVastCompanionAdConfigTypeAdapter extends TypeAdapter implements OptimizedAdapter {
    
    private Gson gson;
    private OptimizedJsonReader optimizedJsonReader;
    private OptimizedJsonWriter optimizedJsonWriter;
    
    public OptimizedVastCompanionAdConfigTypeAdapter(Gson gson, OptimizedJsonReader optimizedJsonReader, OptimizedJsonWriter optimizedJsonWriter) {
        this.gson = gson;
        this.optimizedJsonReader = optimizedJsonReader;
        this.optimizedJsonWriter = optimizedJsonWriter;
    }

    @Override
    public Object read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
          // Skips the null so the stream is positioned after it when read returns.
          reader.skipValue();
          return null;
        }
        // Built with the no-argument constructor, then filled field by field through fromJson.
        final VastCompanionAdConfig result = new VastCompanionAdConfig();
        result.fromJson(this.gson, reader, optimizedJsonReader);
        return result;
    }    

    @Override
    public void write(JsonWriter writer, Object value) throws IOException {
        if (value == null) {
          writer.nullValue();
          return;
        }
        ((VastCompanionAdConfig) value).toJson(this.gson, writer, optimizedJsonWriter);
    }
}
