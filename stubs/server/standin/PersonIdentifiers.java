/*
 * Stand-in for the fleet server's person-identifier assignments (not the real one): the persons of
 * the account whose ticket comes in the Authorization header, each with its PINs and NFC tags, as
 * the PIN clock's sync reads them (GET .../fleetControl/api/v0.1/persons/personIdentifierAssignments
 * ?identifierTypes=PIN,NFC: a JSON array of {firstName, lastName, matchCode, identifiers:
 * [{identifierType, identifier}]}, only the identifiers of the asked types). An unknown ticket gets 401.
 * For a test or a person: POST /stand-in/persons {"username":..,"persons":[..]} sets an account's
 * persons in that form. Received kind: person_identifiers.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PersonIdentifiers implements StandIn.Part {

    private static final Map<String, List<?>> PERSONS = new LinkedHashMap<>();

    @Override
    public synchronized void reset() {
        PERSONS.clear();
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean handle(StandIn.Call call) throws IOException {
        if (call.path.endsWith("/fleetControl/api/v0.1/persons/personIdentifierAssignments")) {
            SignIn.Account account = SignIn.byTicket(call.header("Authorization"));
            StandIn.keep("person_identifiers", Map.of("username", account == null ? "" : account.name(),
                    "identifierTypes", call.query.getOrDefault("identifierTypes", "")));
            if (account == null) {
                call.text(401, "ticket not known");
                return true;
            }
            List<String> types = Arrays.asList(call.query.getOrDefault("identifierTypes", "").split(","));
            List<Object> answer = new ArrayList<>();
            synchronized (this) {
                for (Object person : PERSONS.getOrDefault(account.name(), List.of())) {
                    Map<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) person);
                    List<Object> identifiers = new ArrayList<>();
                    for (Object identifier : (List<?>) copy.getOrDefault("identifiers", List.of())) {
                        if (types.contains(SignIn.str((Map<String, Object>) identifier, "identifierType"))) {
                            identifiers.add(identifier);
                        }
                    }
                    copy.put("identifiers", identifiers);
                    answer.add(copy);
                }
            }
            call.json(200, answer);
        } else if (call.path.equals("/stand-in/persons")) {
            Map<String, Object> sent = call.bodyJson();
            synchronized (this) {
                PERSONS.put(SignIn.str(sent, "username"), (List<?>) sent.get("persons"));
            }
            call.json(200, sent);
        } else {
            return false;
        }
        return true;
    }
}
