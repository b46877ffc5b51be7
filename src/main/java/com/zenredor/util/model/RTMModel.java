/*
 * Holds a label and sentence pair read from JSON.
 */
package com.zenredor.util.model;

import java.io.Serializable;

import org.json.JSONObject;

public class RTMModel implements Serializable {


    public String mLabel;

    public String mSentence;


    public RTMModel() {

    }


    /**
     * Parse RTM model from JSON object
     */
    public static RTMModel parseFrom(JSONObject jsonObject) {


        RTMModel model = new RTMModel();

        // label is read before sentence, and any exception is swallowed. A missing label therefore
        // leaves both fields null, and a missing sentence leaves only the sentence null; the model
        // is returned either way.
        try {
            model.mLabel = jsonObject.getString("label");

            model.mSentence = jsonObject.getString("sentence");

        } catch (Exception e) {

        }


        return model;

    }


}
