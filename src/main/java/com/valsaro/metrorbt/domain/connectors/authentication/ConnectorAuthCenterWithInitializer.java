/*
 * Starts initialization once the user is authenticated. connect registers a new connector as an
 * observer of the authentication center, and each onAuthenticated callback calls initialize on the
 * initializer controller. The ready-to-authenticate and unauthenticated events are ignored.
 */
package com.valsaro.metrorbt.domain.connectors.authentication;

import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCenter;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationObserver;
import com.valsaro.metrorbt.domain.components.initializer.IInitializerController;

public class ConnectorAuthCenterWithInitializer implements IAuthenticationObserver {
    private IInitializerController mInitializerController;

    public ConnectorAuthCenterWithInitializer(IInitializerController initializerController) {
        mInitializerController = initializerController;
    }

    /**
     * Returns null and registers nothing when either argument is null, so callers must check the
     * result.
     */
    public static ConnectorAuthCenterWithInitializer connect(IAuthenticationCenter authCenter, IInitializerController initializerController) {
        if (authCenter == null || initializerController == null)
            return null;

        ConnectorAuthCenterWithInitializer connector = new ConnectorAuthCenterWithInitializer(initializerController);
        authCenter.registerObserver(connector);

        return connector;
    }

    @Override
    public void onReadyToAuthenticate() {
        // nothing to do.
    }

    @Override
    public void onAuthenticated() {
        // This runs on every authenticated event, so initialization starts again each time the
        // event fires.
        startInitialization();
    }

    @Override
    public void onUnAuthenticated() {
        // nothing to do
    }

    private void startInitialization() {
        mInitializerController.initialize();
    }
}
