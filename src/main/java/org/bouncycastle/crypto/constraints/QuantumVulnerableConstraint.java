/*
 * Decides, each time a cryptographic service is requested, whether a quantum-vulnerable service
 * may be used. The decision rests on the current time, two cutoff dates and the request's purpose.
 * Constructors and static factories fix the dates, the legacy-use flag and whether rejection
 * messages name the cutoff; the instance never changes after that. check then either returns
 * silently, logs at INFO and returns, or throws CryptoServiceConstraintsException. Before the
 * first date use passes quietly, between the dates it is logged, and from the second date on only
 * legacy purposes can pass, and only when the legacy flag is set.
 */
package org.bouncycastle.crypto.constraints;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.crypto.CryptoServiceConstraintsException;
import org.bouncycastle.crypto.CryptoServiceProperties;
import org.bouncycastle.crypto.CryptoServicePurpose;
import org.bouncycastle.util.Strings;

/**
 * A ServicesConstraint for a post-quantum transition timeline. This constraint
 * takes two dates for enforcing usage.
 * <p>
 * For compatibility with legacy systems and current protocols, some
 * applications may wish to enforce an additional constraint concerning which
 * kinds of legacy uses of quantum-vulnerable algorithms they will allow. Once
 * a quantum-vulnerable algorithm has been disallowed for a purpose, either
 * any use of the service is disallowed, all purposes are disallowed except for
 * those where legacy use is permitted (verifying, decrypting, verification),
 * or all use is automatically permitted (log only).
 * <p>
 * While dates are critical for a “timetable adherence” implementation, this
 * constraint can also be used to impement “fixed adherence” behaviour, by
 * disallowing or logging any usage of quantum-vulnerable services outright.
 */
public class QuantumVulnerableConstraint
    extends ServicesConstraint
{
    /**
     * Both cutoffs are midnight UTC on 1 January of the given year, so they fall at the same
     * instant whatever the JVM's default time zone.
     */
    public static final Date NIST_DEPRECATED_AFTER = startOfYear(2031);
    public static final Date NIST_DISALLOWED_AFTER = startOfYear(2036);

    /**
     * Epoch zero is never after the current time, so a cutoff of ALWAYS counts as already passed;
     * NEVER is so far ahead that the current time is always before it.
     */
    private static final Date ALWAYS = new Date(0);
    private static final Date NEVER = new Date(Long.MAX_VALUE);

    private final Date deprecatedAfter;

    private final Date disallowedAfter;

    private final boolean allowLegacyUse;

    /**
     * Only decides whether the rejection message names disallowedAfter; the factory presets set it
     * false because their ALWAYS dates carry no useful timetable.
     */
    private final boolean timetabled;

    /**
     * Create a QuantumVulnerableConstraint based on the NIST_DEPRECATED_AFTER
     * and NIST_DISALLOWED_AFTER dates, allowing legacy use for verifying, decrypting,
     * verifying.
     */
    public QuantumVulnerableConstraint()
    {
        // An empty override set exempts no service name.
        this(NIST_DEPRECATED_AFTER, NIST_DISALLOWED_AFTER, Collections.EMPTY_SET);
    }

    /**
     * Create a QuantumVulnerableConstraint based on the provided dates and optional
     * overrides, allowing legacy use for verifying, decrypting, verifying.
     */
    public QuantumVulnerableConstraint(Date deprecatedAfter, Date disallowedAfter, Set overrides)
    {
        this(deprecatedAfter, disallowedAfter, true, overrides);
    }

    /**
     * Create a QuantumVulnerableConstraint based on the provided dates, legacy use
     * option, and optional overrides.
     *
     * @param allowLegacyUse If true, allow usage of quantum-vulnerable service for purposes `ANY`, `VERIFYING`, `DECRYPTION`, or `VERIFICATION` after `disallowedAfter`
     */
    public QuantumVulnerableConstraint(Date deprecatedAfter, Date disallowedAfter, boolean allowLegacyUse, Set overrides)
    {
        this(deprecatedAfter, disallowedAfter, allowLegacyUse, overrides, true);
    }

    /**
     * Only this private constructor can set timetabled to false; every public constructor passes
     * true.
     */
    private QuantumVulnerableConstraint(Date deprecatedAfter, Date disallowedAfter, boolean allowLegacyUse, Set overrides, boolean timetabled)
    {
        super(overrides);

        if (deprecatedAfter == null || disallowedAfter == null)
        {
            throw new IllegalArgumentException("dates cannot be null");
        }

        // Equal dates are accepted, which leaves no logging window: check moves straight from a
        // silent pass to the purpose rule.
        if (disallowedAfter.before(deprecatedAfter))
        {
            throw new IllegalArgumentException("disallowedAfter cannot precede deprecatedAfter");
        }

        // Date is mutable, so copies are stored; later changes to the caller's objects cannot move
        // the cutoffs.
        this.deprecatedAfter = new Date(deprecatedAfter.getTime());
        this.disallowedAfter = new Date(disallowedAfter.getTime());
        this.allowLegacyUse = allowLegacyUse;
        this.timetabled = timetabled;
    }

    /**
     * Return a quantum-vulnerable constraint for the named policy, or nothing for "none".
     * <p>
     * This policy takes a String value, one of:
     * <ul>
     *     <li>"nist" for this.NIST policy</li>
     *     <li>"reject" to reject all quantum-vulnerable services</li>
     *     <li>"log" to log all quantum-vulnerable services</li>
     *     <li>"legacy" to reject all quantum-vulnerable services except for legacy verification and decryption.</li>
     *     <li>"none" for none.</li>
     * </ul>
     *
     * @param policy The policy string.
     * @return The constraint for the policy (null if "none").
     */
    public static QuantumVulnerableConstraint forPolicy(String policy)
    {
        // Matching ignores surrounding spaces and case, so " NIST " selects the NIST timetable; a
        // null policy fails with NullPointerException at trim.
        String p = Strings.toLowerCase(policy.trim());

        if (p.equals("nist"))
        {
            return new QuantumVulnerableConstraint();
        }
        else if (p.equals("log"))
        {
            return logOnly();
        }
        else if (p.equals("legacy"))
        {
            return legacyUseOnly();
        }
        else if (p.equals("reject"))
        {
            return rejectAll();
        }
        else if (p.equals("none"))
        {
            // Callers must treat null as "apply no quantum-vulnerable constraint".
            return null;
        }

        throw new IllegalArgumentException("unknown quantum-vulnerable policy: " + policy);
    }

    /** Return a QuantumVulnerableConstraint that rejects quantum-vulnerable algorithms except for legacy use.
     * @return A constraint allowing only legacy use.
     */
    public static QuantumVulnerableConstraint legacyUseOnly()
    {
        return legacyUseOnly(Collections.EMPTY_SET);
    }

    /** Return a QuantumVulnerableConstraint with the provided overrides that rejects quantum-vulnerable algorithms except for legacy use.
     * @param overrides A Set of service names to exempt.
     * @return A constraint allowing only legacy use.
     */
    public static QuantumVulnerableConstraint legacyUseOnly(Set overrides)
    {
        // With both dates at ALWAYS, every check reaches the purpose rule at once: legacy purposes
        // are logged and pass, and all others throw.
        return new QuantumVulnerableConstraint( ALWAYS, ALWAYS, true, overrides, false);
    }

    /** Return a QuantumVulnerableConstraint that only logs quantum-vulnerable service use.
     * @return A permissive constraint for statistics gathering.
     */
    public static QuantumVulnerableConstraint logOnly()
    {
        return logOnly(Collections.EMPTY_SET);
    }

    /** Return a QuantumVulnerableConstraint that only logs quantum-vulnerable service use, with overrides.
     *
     * @param overrides A Set of service names to exempt.
     * @return A permissive constraint for statistics gathering.
     */
    public static QuantumVulnerableConstraint logOnly(Set overrides)
    {
        // Deprecated from ALWAYS but disallowed only at NEVER, so every quantum-vulnerable check
        // lands in the logging branch and the legacy flag is never consulted.
        return new QuantumVulnerableConstraint( ALWAYS, NEVER, true, overrides, false);
    }

    /** Return a QuantumVulnerableConstraint that rejects all quantum-vulnerable services from first use.
     * @return A rejection QuantumVulnerableConstraint.
     */
    public static QuantumVulnerableConstraint rejectAll()
    {
        return rejectAll(Collections.EMPTY_SET);
    }

    /** Return a QuantumVulnerableConstraint that rejects all quantum-vulnerable services from first use,
     * except for the services named in the overrides.
     *
     * @param overrides A Set of service names to exempt.
     * @return A rejection QuantumVulnerableConstraint.
     */
    public static QuantumVulnerableConstraint rejectAll(Set overrides)
    {
        // The legacy flag is false, so once past the ALWAYS cutoffs even legacy purposes throw;
        // only override names escape.
        return new QuantumVulnerableConstraint( ALWAYS, ALWAYS, false, overrides, false);
    }

    private static Date startOfYear(int year)
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // getInstance starts at the current time, and clear() resets the time fields so none of it
        // leaks in. For example, startOfYear(2036) yields exactly 2036-01-01T00:00:00.000Z.
        calendar.clear();
        calendar.set(year, Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    @Override
    public void check(CryptoServiceProperties serviceProperties)
    {
        // Services that are not quantum-vulnerable, and names exempted through the overrides given
        // to the superclass, pass before any date is examined.
        if (!ConstraintUtils.isQuantumVulnerable(serviceProperties) || isException(serviceProperties.getServiceName()))
        {
            return;
        }
        // The clock is read on every call, so one instance tightens its behaviour as time passes
        // the cutoffs.
        final Date current = new Date();
        // before is strict, so the exact deprecatedAfter instant already counts as deprecated.
        // With the NIST defaults, a call in 2030 returns here, a call in 2033 is logged below, and
        // a call from 2036-01-01T00:00Z on reaches the purpose rule.
        if (current.before(deprecatedAfter))
        {
            return;
        }

        if (current.before(disallowedAfter))
        {
            // Checking the level first skips building the message string when INFO logging is off.
            if (LOG.isLoggable(Level.INFO))
            {
                LOG.info("usage of deprecated quantum-vulnerable service "
                    + serviceProperties.getServiceName() + " for " + serviceProperties.getPurpose());
            }
            return;
        }

        final CryptoServicePurpose purpose = serviceProperties.getPurpose();

        // ANY is grouped with the read-side purposes, so a request that states no particular
        // purpose still passes after the cutoff when legacy use is allowed.
        final boolean allowLegacyByPurpose = purpose == CryptoServicePurpose.ANY
            || purpose == CryptoServicePurpose.VERIFYING
            || purpose == CryptoServicePurpose.DECRYPTION
            || purpose == CryptoServicePurpose.VERIFICATION;

        if (allowLegacyUse && allowLegacyByPurpose)
        {
            if (LOG.isLoggable(Level.INFO))
            {
                LOG.info("legacy use of disallowed quantum-vulnerable service "
                    + serviceProperties.getServiceName() + " for " + purpose);
            }
            return;
        }

        // The cutoff is appended only for timetabled instances, using Date.toString, which prints
        // it in the JVM's default time zone.
        throw new CryptoServiceConstraintsException("quantum-vulnerable service "
            + serviceProperties.getServiceName() + " is disallowed for " + purpose
            + (timetabled ? " after " + disallowedAfter : ""));
    }
}
