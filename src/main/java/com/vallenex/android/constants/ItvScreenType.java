/*
 * Maps each kind of second-screen device to its device class and to the type string that
 * identifies it. A device reported by type string is looked up with findByType and then created
 * with instantiate, which fills in its identifier, name and communicator class.
 */
package com.vallenex.android.constants;

import com.vallenex.android.multiscreen.AbsMseCommunicator;
import com.vallenex.android.multiscreen.ItvAndroidPhoneDevice;
import com.vallenex.android.multiscreen.ItvAndroidTabDevice;
import com.vallenex.android.multiscreen.ItvDummyDevice;
import com.vallenex.android.multiscreen.ItvIpadDevice;
import com.vallenex.android.multiscreen.ItvIphoneDevice;
import com.vallenex.android.multiscreen.ItvPcDevice;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.ItvStbDevice;
import com.vallenex.android.multiscreen.ItvWindowsTabDevice;
import com.vallenex.android.throwables.UnknownScreenTypeException;
import com.vallenex.android.utils.ItvLog;

public enum ItvScreenType {
    STB(ItvStbDevice.class, "STB"),
    IPAD(ItvIpadDevice.class, "IPAD"),
    IPHONE(ItvIphoneDevice.class, "IPHONE"),
    ANDROID_TABLET(ItvAndroidTabDevice.class, "ANDROID_TABLET"),
    ANDROID_PHONE(ItvAndroidPhoneDevice.class, "ANDROID_PHONE"),
    PC(ItvPcDevice.class, "PC"),
    /**
     * Its type string differs from the constant name, so lookups by string must use findByType
     * rather than valueOf.
     */
    WINDOWS_TAB(ItvWindowsTabDevice.class, "MICROSOFT_TABLET"),
    DUMMY(ItvDummyDevice.class, "DUMMY");

    private static final String TAG = ItvScreenType.class.getSimpleName();

    private final Class<?> deviceClass;
    private final String typeString;

    ItvScreenType(Class<?> deviceClass, String typeString) {
        this.deviceClass = deviceClass;
        this.typeString = typeString;
    }

    /**
     * Creates the device reflectively, so every device class needs an accessible no-argument
     * constructor. If creation fails the error is logged and null is returned, which callers must
     * handle.
     */
    public ItvScreenDevice instantiate(Object identifier, String name, Class<? extends AbsMseCommunicator> communicatorClass) {
        ItvScreenDevice screenDevice = null;
        try {
            screenDevice = (ItvScreenDevice) deviceClass.newInstance();
            screenDevice.setIdentifier(identifier);
            screenDevice.setName(name);
            screenDevice.setCommunicator(communicatorClass);
        } catch(InstantiationException e) {
            ItvLog.e(TAG, e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.e(TAG, e.toString());
        }

        return screenDevice;
    }

    public String getTypeString() {
        return this.typeString;
    }

    /**
     * Compares the argument against each type string, case-sensitively and in declaration order. A
     * null or unmatched value, e.g. "WINDOWS_TAB", is logged and raises
     * UnknownScreenTypeException.
     */
    public static ItvScreenType findByType(String deviceType) throws UnknownScreenTypeException {
        for(ItvScreenType screenType : values()) {
            if(screenType.getTypeString().equals(deviceType)) return screenType;
        }

        ItvLog.e(TAG, "Unknown device type " + deviceType);
        throw new UnknownScreenTypeException(deviceType);
    }
}
