/*
 * Converts ViewabilityVendor objects to and from JSON through Gson streams, and the object's own
 * fromJson and toJson do the field-level work. Null is handled here on both sides: a JSON null
 * reads as a Java null, and a null value writes a JSON null. The Gson instance, reader and writer
 * given to the constructor are passed along on every call.
 */
package com.mopub.common;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import json.optimizer.runtime.OptimizedAdapter;
import json.optimizer.runtime.OptimizedJsonReader;
import json.optimizer.runtime.OptimizedJsonWriter;

import java.io.IOException;

public class OptimizedViewabilityVendorTypeAdapter extends TypeAdapter implements OptimizedAdapter {
    
    private Gson gson;
    private OptimizedJsonReader optimizedJsonReader;
    private OptimizedJsonWriter optimizedJsonWriter;
    
    public OptimizedViewabilityVendorTypeAdapter(Gson gson, OptimizedJsonReader optimizedJsonReader, OptimizedJsonWriter optimizedJsonWriter) {
        this.gson = gson;
        this.optimizedJsonReader = optimizedJsonReader;
        this.optimizedJsonWriter = optimizedJsonWriter;
    }

    @Override
    public Object read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
          // Consumes the null token so the stream moves past it; peek alone only looks ahead.
          reader.skipValue();
          return null;
        }
        // Each call builds a fresh instance, and fromJson fills it in place.
        final ViewabilityVendor result = new ViewabilityVendor();
        result.fromJson(this.gson, reader, optimizedJsonReader);
        return result;
    }    

    @Override
    public void write(JsonWriter writer, Object value) throws IOException {
        if (value == null) {
          writer.nullValue();
          return;
        }
        ((ViewabilityVendor) value).toJson(this.gson, writer, optimizedJsonWriter);
    }
}
