/*
 * Maps VastResource.Type constants to integer codes through the optimized reader's readCode and
 * writer's writeCode. Read and write use the same table, so STATIC_RESOURCE is written as 21 and
 * 21 reads back as STATIC_RESOURCE. Read does not peek for a JSON null and passes every token to
 * readCode, while write handles a null value itself by writing a JSON null.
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

public class OptimizedVastResourceTypeTypeAdapter extends TypeAdapter implements OptimizedAdapter {
    
    private Gson gson;
    private OptimizedJsonReader optimizedJsonReader;
    private OptimizedJsonWriter optimizedJsonWriter;
    
    public OptimizedVastResourceTypeTypeAdapter(Gson gson, OptimizedJsonReader optimizedJsonReader, OptimizedJsonWriter optimizedJsonWriter) {
        this.gson = gson;
        this.optimizedJsonReader = optimizedJsonReader;
        this.optimizedJsonWriter = optimizedJsonWriter;
    }

    @Override
    public Object read(JsonReader reader) throws IOException {
        // The shared optimizedJsonReader yields the integer, and the switch picks the constant.
        int code = optimizedJsonReader.readCode(reader);
        switch (code) {
            case 49: // HTML_RESOURCE
                return VastResource.Type.HTML_RESOURCE;
            case 21: // STATIC_RESOURCE
                return VastResource.Type.STATIC_RESOURCE;
            case 59: // IFRAME_RESOURCE
                return VastResource.Type.IFRAME_RESOURCE;
            // Codes outside the table, such as 50, map to null rather than throwing.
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
        // Identity comparison is enough for enum constants; any value not matched falls through to
        // -1, which read maps back to null because -1 has no case.
        optimizedJsonWriter.writeCode(writer, 
            value == VastResource.Type.HTML_RESOURCE ? 49 :  // HTML_RESOURCE
            value == VastResource.Type.STATIC_RESOURCE ? 21 :  // STATIC_RESOURCE
            value == VastResource.Type.IFRAME_RESOURCE ? 59 :  // IFRAME_RESOURCE
            -1 // UNKNOWN
        );
    }
}
