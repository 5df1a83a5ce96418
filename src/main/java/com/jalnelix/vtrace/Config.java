/*
 * Holds the sampling settings and decides per request whether a trace is sampled, using a default
 * rate that is overridden by the rate of the last URI pattern that fully matches.
 */
package com.jalnelix.vtrace;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 采样配置
 */
public class Config {

    /**trace日志是否打开*/
    private boolean trace = true;

    /**采样率*/
    private int sampling = 1;

    /**config 加载间隔*/
    private int interval = 10;

    List<SamplingPattern> patterns = new ArrayList<SamplingPattern>();

    public void setPatterns(List<SamplingPattern> patterns) {
        this.patterns = patterns;
    }

    public static class SamplingPattern {
        Pattern pattern;
        int sampling;

        public SamplingPattern(Pattern pattern, int sampling) {
            this.pattern = pattern;
            this.sampling = sampling;
        }

        public Pattern getPattern() {
            return pattern;
        }

        public int getSampling() {
            return sampling;
        }
    }

    /**
     * A null traceId or an excluded URI is never sampled. A rate of N keeps traces whose traceId
     * hash is a multiple of N, so 1 keeps all and 0 or less keeps none. A negative hash still
     * passes when the remainder is zero.
     */
    public boolean isSampled(String uri, String traceId) {
        if (traceId == null) {
            return false;
        }

        if (Utils.EXCLUDE_METHOD_SET.contains(uri)) {
            return false;
        }

        int effectiveSampling = this.sampling;
        // Every pattern is checked against the whole URI, so when several match, the later one in
        // the list wins.
        for (SamplingPattern p : patterns) {
            if (p.pattern.matcher(uri).matches()) {
                effectiveSampling = p.sampling;
            }
        }

        return effectiveSampling > 0 && (traceId.hashCode() % effectiveSampling) == 0;
    }

    public void setSampling(int sampling) {
        this.sampling = sampling;
    }

    public boolean isTrace() {
        return trace;
    }

    public void setTrace(boolean trace) {
        this.trace = trace;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getSampling() {
        return sampling;
    }

    public List<SamplingPattern> getPatterns() {
        return patterns;
    }
}
