/*
 * Builds a CreditsUnit from a JSON details object that comes in one of two shapes. When a
 * "credits" object is present, its host, actor and director arrays are read into ItvPersonObject
 * lists. The unit then gets both those lists and comma-joined name strings. Otherwise directors
 * and cast are each taken from the first of several flat fields found, in a fixed order, and set
 * to "" when none is present. The two private concatNames overloads do all joining, with ", "
 * between names.
 */
package com.vallenex.android.backoffice;

import android.text.TextUtils;

import com.vallenex.android.ItvArray;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.impl.CreditsImpl;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * factory for building credits objects
 */
public class CreditsFactory {
	private static final String TAG = CreditsFactory.class.getSimpleName();

	private static final String CREDITS_TAG = "credits";
	private static final String ACTORS_TAG = "actors";
    private static final String HOSTS_TAG = "hosts";
	private static final String DIRECTORS_TAG = "directors";

    private static final String ACTOR_ITEM_TAG = "actor";
    private static final String HOST_ITEM_TAG = "host";
    private static final String DIRECTOR_ITEM_TAG = "director";

    private static final String VOD_CREDITS_FIRST_NAME_TAG = "creditsFirstName";
    private static final String VOD_CAST_FIRST_NAME_TAG = "castFirstName";
    private static final String EPG_CREDITS_FIRST_LAST_NAME_TAG = "creditsFirstLastName";
    private static final String EPG_CAST_FIRST_LAST_NAME_TAG = "castFirstLastName";
    private static final String CREDITS_CAST_ITEM_TAG = "value";

    private static final String REC_ASSET_ACTOR_TAG = "actor";
    private static final String REC_ASSET_DIRECTOR_TAG = "director";

	private static final String REC_TASK_CAST_LIST_TAG = "castList";
	private static final String REC_TASK_DIRECTOR_LIST_TAG = "directorList";


	public static CreditsUnit newUnit(final ItvJSONParser<?> parser, final JSONObject details){
		final CreditsUnit credits = new CreditsImpl();

        // The presence of "credits" alone picks the branch, so flat fields are ignored whenever it
        // exists.
        if (parser.has(details, CREDITS_TAG)){
            ItvLog.d(TAG, "found credits array");
            final List<ItvPersonObject> directors = new ArrayList<>();
            final List<ItvPersonObject> actors = new ArrayList<>();
            final List<ItvPersonObject> hosts = new ArrayList<>();
            // getItvArray walks the path credits, hosts, host. An entry that cannot become a
            // person, such as one with neither first nor last name, is logged and skipped, so one
            // bad entry does not drop the rest.
            final ItvArray hostsArray = parser.getItvArray(details, CREDITS_TAG, HOSTS_TAG, HOST_ITEM_TAG);
            int size = hostsArray.length();
            if (size != 0) {
                for (int i = 0; i < size; i++) {
                    try {
                        hosts.add(new ItvPersonObject(hostsArray.getJSONObject(i)));
                    } catch (JSONException jex) {
                        ItvLog.e(TAG, jex.toString());
                    }
                }
                credits.setHosts(hosts);
            }

            final ItvArray actorsArray = parser.getItvArray(details, CREDITS_TAG, ACTORS_TAG, ACTOR_ITEM_TAG);
            size = actorsArray.length();
            if (size != 0) {
                for (int i = 0; i < size; i++) {
                    try {
                        actors.add(new ItvPersonObject(actorsArray.getJSONObject(i)));
                    } catch (JSONException jex) {
                        // Unlike the host and director loops, this one logs the failing entry
                        // itself along with the error.
                        ItvLog.e(TAG, actorsArray.getJSONObject(i).toString() + " " + jex.toString());
                    }
                }
                credits.setActors(actors);
            }


            final ItvArray directorsArray = parser.getItvArray(details, CREDITS_TAG, DIRECTORS_TAG, DIRECTOR_ITEM_TAG);
            size = directorsArray.length();
            if (size != 0) {
                for (int i = 0; i < size; i++) {
                    try {
                        directors.add(new ItvPersonObject(directorsArray.getJSONObject(i)));
                    } catch (JSONException jex) {
                        ItvLog.e(TAG, jex.toString());
                    }
                }
                credits.setDirectors(directors);
            }

            // The strings are built only from entries that parsed, and an empty list gives "".
            // Cast joins actors first and then hosts, so actors [A, B] and hosts [C] give "A, B,
            // C".
            credits.setActorString(concatNames(actors));
            credits.setHostString(concatNames(hosts));
            credits.setCastString(concatNames(actors, hosts));
            credits.setDirectorString(concatNames(directors));
            // The setters run whatever the array sizes were, so the unit also receives empty lists
            // when an array had no usable entries.
            credits.setActors(actors);
            credits.setHosts(hosts);
            credits.setDirectors(directors);
        } else {
            // Directors are tried in this order: the creditsFirstLastName/value array, the
            // creditsFirstName/value array, the directorList string, then the director string. The
            // first non-null result wins, and a present but empty array yields "", which still
            // stops the fallback.
            String directors = optConcatNames(parser, details, EPG_CREDITS_FIRST_LAST_NAME_TAG, CREDITS_CAST_ITEM_TAG);
            directors = (directors != null)?directors:optConcatNames(parser, details, VOD_CREDITS_FIRST_NAME_TAG, CREDITS_CAST_ITEM_TAG);
            directors = (directors != null)?directors:details.optString(REC_TASK_DIRECTOR_LIST_TAG, null);
            directors = (directors != null)?directors:details.optString(REC_ASSET_DIRECTOR_TAG, null);
            credits.setDirectorString(directors != null ? directors : "");

            // Cast uses the same fallback order with the cast-specific keys, ending at the actor
            // string.
            String cast = optConcatNames(parser, details, EPG_CAST_FIRST_LAST_NAME_TAG, CREDITS_CAST_ITEM_TAG);
            cast = (cast != null)?cast:optConcatNames(parser, details, VOD_CAST_FIRST_NAME_TAG, CREDITS_CAST_ITEM_TAG);
            cast = (cast != null)?cast:details.optString(REC_TASK_CAST_LIST_TAG, null);
            cast = (cast != null)?cast:details.optString(REC_ASSET_ACTOR_TAG, null);
            credits.setCastString(cast != null ? cast : "");
        }
        return credits;
	}

    /**
     * Returns null only when the path is empty or its first key is missing from parent. That lets
     * callers tell an absent field from an empty one. Otherwise the string values found at the
     * full path are joined.
     */
    private static String optConcatNames(ItvJSONParser<?> parser, JSONObject parent, String... path){
        if(path == null ||  path.length == 0) return null;
        if(! parser.has(parent, path[0])) return null;
        return concatNames(Arrays.asList(ItvArray.toStringArray(parser.getJSONArray(parent, path))));
    }

    /**
     * Joins the name of every person across the lists, in order. A separator goes between lists
     * only when a later list is non-empty and something was already written, so an empty first
     * list adds no leading ", ". Within a list, the separator is skipped after the element
     * identical (==) to the last one. For example, ([A, B], [], [C]) gives "A, B", skips the empty
     * list, then adds ", C".
     */
    private static String concatNames(List<ItvPersonObject>... namesLists){

		if (namesLists==null || namesLists.length==0) return "";
		final StringBuilder stringBuilder = new StringBuilder("");

		for (List<ItvPersonObject> namesList : namesLists){
			if(namesList!=namesLists[0] && !namesList.isEmpty() &&
					stringBuilder.length()>0){
				stringBuilder.append(", ");
			}
			for (ItvPersonObject name : namesList){
				stringBuilder.append(name.name);
				if(name!=namesList.get(namesList.size()-1)){
					stringBuilder.append(", ");
				}
			}
		}
		return stringBuilder.toString();
	}

    /**
     * Appends ", " after every name and then deletes the last two characters, so ["X", "Y"] gives
     * "X, Y, " and then "X, Y". The emptiness guard keeps an empty list at "" instead of deleting
     * from an empty buffer.
     */
    private static String concatNames(List<String> names) {
        final StringBuilder stringBuilder = new StringBuilder("");
        for (String name : names) {
            stringBuilder.append(name);
            stringBuilder.append(", ");
        }
        if(!TextUtils.isEmpty(stringBuilder)){
            stringBuilder.delete(stringBuilder.length()-2,stringBuilder.length());
        }
        return stringBuilder.toString();
    }

}
