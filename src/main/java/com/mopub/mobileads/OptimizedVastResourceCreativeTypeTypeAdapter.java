/*
 * Maps VastResource.CreativeType constants to integer codes and back using the optimized reader's
 * readCode and writer's writeCode rather than enum names. Read and write share one table, so
 * JAVASCRIPT is written as 43 and 43 reads back as JAVASCRIPT. Read makes no JSON-null check of
 * its own, so every token goes straight to readCode.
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

public class OptimizedVastResourceCreativeTypeTypeAdapter extends TypeAdapter implements OptimizedAdapter {
    
    private Gson gson;
    private OptimizedJsonReader optimizedJsonReader;
    private OptimizedJsonWriter optimizedJsonWriter;
    
    public OptimizedVastResourceCreativeTypeTypeAdapter(Gson gson, OptimizedJsonReader optimizedJsonReader, OptimizedJsonWriter optimizedJsonWriter) {
        this.gson = gson;
        this.optimizedJsonReader = optimizedJsonReader;
        this.optimizedJsonWriter = optimizedJsonWriter;
    }

    @Override
    public Object read(JsonReader reader) throws IOException {
        // The code comes from the shared optimizedJsonReader, and the switch then picks the
        // matching constant.
        int code = optimizedJsonReader.readCode(reader);
        switch (code) {
            case 43: // JAVASCRIPT
                return VastResource.CreativeType.JAVASCRIPT;
            case 7: // IMAGE
                return VastResource.CreativeType.IMAGE;
            case 15: // NONE
                return VastResource.CreativeType.NONE;
            // Any code outside the table, for example 44, yields null rather than an exception.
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
        // Constants are compared by identity, which works for enum values; a value outside the
        // table is written as -1, and read turns -1 back into null through the default branch.
        optimizedJsonWriter.writeCode(writer, 
            value == VastResource.CreativeType.JAVASCRIPT ? 43 :  // JAVASCRIPT
            value == VastResource.CreativeType.IMAGE ? 7 :  // IMAGE
            value == VastResource.CreativeType.NONE ? 15 :  // NONE
            -1 // UNKNOWN
        );
    }
}
