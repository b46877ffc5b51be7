package net.pelvevik.android.core;

/**
 * Implement this on classes that are sequenced
 */
public interface Sequenced {
    int getSequenceNumber();

    /**
     * Sequenced classes should always implement toString
     *
     * @return The class serialized in string format
     */
    @Override
    String toString();
}
