package com.norrelio.console;

import java.util.function.Consumer;

/**
 * Acts on each resource of DefaultSettings.builtinSolutions, chosen by code. 0: installs it
 * (SolutionManagerService.seedBuiltinSolutions).
 */
public class BuiltinSolutionAction implements Consumer<Integer> {
    public final int code;
    public final BuiltinSolutionInstaller installer;

    public BuiltinSolutionAction(final int code, final BuiltinSolutionInstaller installer) {
        this.code = code;
        this.installer = installer;
    }

    @Override
    public final void accept(final Integer resourceId) {
        switch (code) {
            case 0:
                installer.install(resourceId);
                break;
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }
}
