package com.vallenex.android.backoffice;

import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Singleton;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

interface EdgeCommunicator
    extends Communicator, Singleton
{

    /**
     * Posts the parameters as a form to the login address.
     */
    Communicator.HttpResponse login(URL url, Map<String, String> headers, Map<String, String> parameters) throws IOException;

}
