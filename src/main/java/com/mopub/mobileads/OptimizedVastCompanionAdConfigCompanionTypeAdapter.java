/*
 * Turns JSON into VastCompanionAdConfig.Companion instances and back, with the instance's own
 * fromJson and toJson methods doing the member work. A JSON null token yields null on read, and a
 * null value yields a JSON null on write. The Gson object and the optimized reader and writer from
 * the constructor are shared across every call this adapter makes.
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

public class OptimizedVastCompanionAdConfigCompanionTypeAdapter extends TypeAdapter implements OptimizedAdapter {
    
    private Gson gson;
    private OptimizedJsonReader optimizedJsonReader;
    private OptimizedJsonWriter optimizedJsonWriter;
    
    public OptimizedVastCompanionAdConfigCompanionTypeAdapter(Gson gson, OptimizedJsonReader optimizedJsonReader, OptimizedJsonWriter optimizedJsonWriter) {
        this.gson = gson;
        this.optimizedJsonReader = optimizedJsonReader;
        this.optimizedJsonWriter = optimizedJsonWriter;
    }

    @Override
    public Object read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
          // The null token has to be consumed here, since fromJson is never reached for it.
          reader.skipValue();
          return null;
        }
        final VastCompanionAdConfig.Companion result = new VastCompanionAdConfig.Companion();
        result.fromJson(this.gson, reader, optimizedJsonReader);
        return result;
    }    

    @Override
    public void write(JsonWriter writer, Object value) throws IOException {
        // A non-null value of another type fails at the cast with ClassCastException.
        if (value == null) {
          writer.nullValue();
          return;
        }
        ((VastCompanionAdConfig.Companion) value).toJson(this.gson, writer, optimizedJsonWriter);
    }
}
