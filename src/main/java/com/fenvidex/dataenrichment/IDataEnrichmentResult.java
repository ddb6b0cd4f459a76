package com.fenvidex.dataenrichment;

/** Where DataProvider delivers the outcome of one lookup, by the id it was run with. */
public interface IDataEnrichmentResult {
    void onResult(int id, String json);

    void onDontFind(int id);

    void onError(int id, String json);
}
