/*
 * Gson TypeAdapter for APICallConfig that hands the work to the model's field-id reader and
 * writer. It passes along the Gson instance and the optimized reader and writer it was built with.
 */
package com.galdenix.twitter.core.APIWallConfigs;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import gson.optimizer.runtime.OptimizedAdapter;
import gson.optimizer.runtime.OptimizedJsonReader;
import gson.optimizer.runtime.OptimizedJsonWriter;

import java.io.IOException;

public class OptimizedAPICallConfigTypeAdapter extends
		TypeAdapter implements OptimizedAdapter {

	public OptimizedAPICallConfigTypeAdapter(Gson gson,
			OptimizedJsonReader optimizedJsonReader,
			OptimizedJsonWriter optimizedJsonWriter) {
		this.gson = gson;
		this.optimizedJsonReader = optimizedJsonReader;
		this.optimizedJsonWriter = optimizedJsonWriter;
	}

	private Gson gson;
	private OptimizedJsonReader optimizedJsonReader;
	private OptimizedJsonWriter optimizedJsonWriter;

	@Override
	public Object read(JsonReader in) throws IOException {
		// A JSON null yields a null model and consumes the token, so the surrounding reader stays
		// aligned.
		if (in.peek() == JsonToken.NULL) {
			in.skipValue();
			return null;
		}
		// Starts from the no-arg constructor, so fields missing from the JSON stay 0 or null.
		APICallConfig model = new APICallConfig();
		model.fromJson$1(gson, in, optimizedJsonReader);
		return model;
	}

	@Override
	public void write(JsonWriter out, Object value) throws IOException {
		if (value == null) {
			out.nullValue();
			return;
		}
		((APICallConfig) value).toJson$1(gson, out, optimizedJsonWriter);		
	}

}
