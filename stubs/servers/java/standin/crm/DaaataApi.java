/*
 * Stand-in for Daaata's enrichment API (api.daaata.io, plain HTTP): FullContact's v2 person and
 * company lookups on the same paths, with the same shapes and refusals (see FullContactApi); it
 * accepts daaata.api_key of stubs/crm/accounts.properties and holds its own people and
 * companies (test code, or the "daaata" part of stubs/crm/enrichment-data.json).
 */
package standin.crm;

public class DaaataApi extends FullContactApi {
    public DaaataApi() {
        super("daaata", "api.daaata.io");
    }
}
