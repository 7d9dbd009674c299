package com.vallenex.android.backoffice.recommendations;

import com.vallenex.android.ItvCategoryObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.constants.ItvObjectType;

import org.json.JSONObject;

/**
 * Recommendations category rated from one starting asset: the "last seen" category whose children
 * are the titles recommended for that asset.
 */
public class ItvRatedObject extends ItvCategoryObject {

    /**
     * Placeholder of the given type, used until a starting asset is known.
     */
    public ItvRatedObject(ItvObjectType type) {
        super(type);
    }

    public ItvRatedObject(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
    }
}
