package cli.System;

/**
 * Stand-in for the .NET class System.Environment, which DotNetVerifier calls on that platform.
 * This replacement reads the process environment through the JDK.
 */
public class Environment {

    public static String GetEnvironmentVariable(String name) {
        return System.getenv(name);
    }
}
