/*
 * Chooses between Question and its Exercise form when converting. When reading, a "sessions" or
 * "repetitions" key marks an Exercise; when writing, the runtime class decides which shape is
 * emitted.
 */
package com.bratevik.cpm.lib.json;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.bratevik.cpm.lib.model.questionnaire.Exercise;
import com.bratevik.cpm.lib.model.questionnaire.Question;

import java.lang.reflect.Type;

public class QuestionSerializer implements JsonDeserializer<Question>, JsonSerializer<Question> {

    @Override
    public Question deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext defaultDeserializer) throws JsonParseException {
        // A plain Gson is used instead of the context, whose Question adapter is this class, so
        // the call does not recurse back here.
        Gson gson = new Gson();

        JsonObject json = jsonElement.getAsJsonObject();

        JsonElement sessions = json.get("sessions");
        JsonElement repetitions = json.get("repetitions");
        // get returns null only for absent keys, so an explicit "sessions": null still selects
        // Exercise.
        if (sessions == null && repetitions == null) {
            return gson.fromJson(jsonElement, Question.class);
        } else {
            return gson.fromJson(jsonElement, Exercise.class);
        }
    }

    @Override
    public JsonElement serialize(Question question, Type type, JsonSerializationContext defaultSerializer) {
        Gson gson = new Gson();

        if (question instanceof Exercise)
            return gson.toJsonTree(question, Exercise.class);
        else
            return gson.toJsonTree(question, Question.class);
    }
}
