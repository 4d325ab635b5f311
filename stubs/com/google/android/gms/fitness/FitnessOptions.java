// A plain stand-in for Google Fit's FitnessOptions, which is not served here (Google Fit is not on Maven Central).
package com.google.android.gms.fitness;

import android.os.Bundle;
import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The data types and access an app asks for. As a Google sign-in extension it names the Fitness
 * OAuth scopes that cover them, so GoogleSignIn.hasPermissions and requestPermissions check and ask
 * for those scopes.
 */
public final class FitnessOptions implements GoogleSignInOptionsExtension {
    public static final int ACCESS_READ = 0;

    private static final String SCOPE_PREFIX = "https://www.googleapis.com/auth/fitness.";

    private final List<Scope> scopes;

    private FitnessOptions(List<Scope> scopes) {
        this.scopes = scopes;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public int getExtensionType() {
        return FITNESS;
    }

    @Override
    public List<Scope> getImpliedScopes() {
        return new ArrayList<>(scopes);
    }

    @Override
    public Bundle toBundle() {
        ArrayList<String> uris = new ArrayList<>();
        for (Scope scope : scopes) {
            uris.add(scope.getScopeUri());
        }
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("scopes", uris);
        return bundle;
    }

    public static final class Builder {
        private final Set<String> scopeUris = new LinkedHashSet<>();

        public Builder addDataType(DataType dataType, int access) {
            scopeUris.add(SCOPE_PREFIX + dataType.getScopeGroup() + (access == ACCESS_READ ? ".read" : ".write"));
            return this;
        }

        public FitnessOptions build() {
            List<Scope> scopes = new ArrayList<>();
            for (String uri : scopeUris) {
                scopes.add(new Scope(uri));
            }
            return new FitnessOptions(scopes);
        }
    }
}
