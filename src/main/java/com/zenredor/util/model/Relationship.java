package com.zenredor.util.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Relationship {

    String name;
    ArrayList<Relation> relations;


    public Relationship(String name, ArrayList<Relation> relations) {
        this.name = name;
        this.relations = relations;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<Relation> getRelations() {
        return relations;
    }

    public void setRelations(ArrayList<Relation> relations) {
        this.relations = relations;
    }

    public static Relationship parseFrom(JSONObject json) throws JSONException {
        // optString yields an empty string, not null, when "name" is absent.
        String name = json.optString("name");
        ArrayList<Relation> relations = new ArrayList<>();
        // A missing or non-array "relations" key makes optJSONArray return null, in which case
        // this loop yields an empty list; the array is looked up
        // again on every pass.
        for (int i = 0; json.optJSONArray("relations") != null && i < json.optJSONArray("relations").length(); i++) {
            relations.add(Relation.parseFrom(json.optJSONArray("relations").optJSONObject(i))); }
        return new Relationship(name, relations);
    }
}
