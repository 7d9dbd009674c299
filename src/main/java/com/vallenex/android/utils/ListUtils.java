package com.vallenex.android.utils;

import com.vallenex.android.ItvList;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ListUtils {

    private static final String TAG = "ListUtils";

    /**
     * Rearranges lists of service groups, channels, etc. so every service group
     * has some elements in the beginning of the resulting list.
     *
     * @param numberOfLiveServices size of each group
     * @param serviceGroups        groups to be rearranged
     * @return rearranged list
     */
    public static List<CommonInfo> combineLists(int numberOfLiveServices, List<List<CommonInfo>> serviceGroups) {
        int serviceGroupsCount = serviceGroups.size();
        //no need to waste resources if there is only one group
        if (serviceGroupsCount == 1) {
            return serviceGroups.get(0);
        }

        //result
        List<CommonInfo> liveServices = new ItvList<CommonInfo>();

        //prepare list of iterators
        ArrayList<Iterator<CommonInfo>> serviceIterators = new ArrayList<Iterator<CommonInfo>>(serviceGroupsCount);
        //fill list of iterators, so first group's services get attention in the beginning
        //just avoid adding empty groups to list of iterators
        for (List<CommonInfo> serviceGroup : serviceGroups) {
            if (serviceGroup.size() > 0) {
                // Inserting at the front reverses the order. The loop below walks from the end, so
                // the first group is still served first.
                serviceIterators.add(0, serviceGroup.iterator());
            }
        }

        //actually fill up the result
        while (serviceIterators.size() > 0) {
            for (int i = serviceIterators.size() - 1; i >= 0; --i) {
                Iterator<CommonInfo> iterator = serviceIterators.get(i);
                // Takes up to numberOfLiveServices items per group in each pass. E.g. n = 2 with
                // [a,b,c] and [d,e] gives a,b,d,e,c. n must be positive: with 0 no iterator is
                // ever removed and the loop never ends.
                for (int j = 0; j < numberOfLiveServices; j++) {
                    //if current list is out, remove it and go to the next
                    if (!iterator.hasNext()) {
                        // Walking downward keeps the remaining lower indices valid after this
                        // removal.
                        serviceIterators.remove(i);
                        break;
                    }

                    CommonInfo nextService = iterator.next();
                    // A duplicate does not count toward the group's quota. contains is a linear
                    // scan, so the total cost grows quadratically.
                    if (liveServices.contains(nextService)) {
                        //avoid duplicates
                        j--;
                    } else {
                        liveServices.add(nextService);
                    }
                }
            }
        }
        return liveServices;
    }

    public static <E extends CommonInfo> List<E> sortListByType(List<E> toBeSorted, ItvObjectType... order) {

        List<E> sorted = new ItvList<E>(toBeSorted.size());
        // Items whose type is not in order are dropped, and a type listed twice adds its items
        // twice. Within one type, input order is kept.
        for (ItvObjectType objectType : order) {
            for (E info : toBeSorted) {
                if (info.getType() == objectType) {
                    sorted.add(info);
                }
            }
        }

        return sorted;
    }

    public static <E extends CommonInfo> List<E> filter(List<E> list, Functions.F1<Boolean, E> filter) {
        List<E> result = new ItvList<E>(list.size());
        for (E o : list) {
            if (filter.apply(o)) {
                result.add(o);
            }
        }

        return result;
    }

    public static String toString(Object[] baParent) {
        // Prints the array contents; null gives "null".
        return Arrays.toString(baParent);
    }

    public static List<CommonInfo> getPath(List<CommonInfo> proto, CommonInfo... toBeAdded) {
        ArrayList<CommonInfo> result = new ArrayList<CommonInfo>(proto);
        for (CommonInfo info : toBeAdded) {
            result.add(info);
        }
        return result;
    }

    public static int getLongHash(long id) {
        // Folds the high 32 bits into the low 32, the same way Long.hashCode does.
        return (int) (id ^ (id >>> 32));
    }
}
