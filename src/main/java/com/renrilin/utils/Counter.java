package com.renrilin.utils;

import java.text.DecimalFormat;

/**
 * Class for counting (like a bank account)
 *
 */
public class Counter {

    /**
     * Starts at construction, so the first rate covers the time since the Counter was created.
     */
    private long lastRateTz = Time.getNowInMillis();
    private long count;
    private long lastRateCount;
    private double rate;

    private final long rateInterval;
    private final RollingAverage rollingAverage;

    private int numToThrowAway;
    private int numThrownAway;
    private boolean throwAway;

    /**
     * @param rateInterval      In milliseconds - the time interval used to calculate the rates
     * @param numRatesForAverage How long you want a rolling average calculated on the rate interval
     */
    public Counter(final long rateInterval, final int numRatesForAverage) {
        this.rateInterval = rateInterval;
        this.rollingAverage = new RollingAverage(numRatesForAverage);
    }

    /**
     * Constructor when you want just the count, not the rate. numRatesForAverage defaulted to 6
     */
    public Counter() {
        // rateInterval 0 stops add from computing rates, but getRate and getAverageRate still
        // compute, because any elapsed time is at least 0.
        this(0, 6);
    }

    /**
     * @return the numToThrowAway
     */
    public int getNumToThrowAway() {
        return this.numToThrowAway;
    }

    /**
     * @param numToThrowAway the numToThrowAway to set
     */
    public void setNumToThrowAway(final int numToThrowAway) {
        this.numToThrowAway = numToThrowAway;
        this.throwAway = (numToThrowAway > 0);
    }

    public void reset() {
        // Only the rate state is cleared; count keeps its value.
        this.lastRateTz = System.currentTimeMillis();
        this.lastRateCount = 0;
        this.rate = 0;
        this.numThrownAway = 0;
        this.throwAway = (this.numToThrowAway > 0);
        this.rollingAverage.reset();
    }

    /**
     * @param add  The amount added to the count
     * @param now The current time in millisconds - used to calc the rate
     */
    public synchronized void add(final long add, final long now) {
        this.count += add;

        if (this.rateInterval > 0) this.calculateRate(now);
    }

    public long currentCount() {
        return this.count;
    }

    private synchronized void calculateRate(final long now) {
        final long interval = now - this.lastRateTz;
        // The rate changes only once rateInterval ms have passed since the last one. With
        // rateInterval 1000, a call 2000 ms later passes the count gained over those 2000 ms.
        if (interval >= this.rateInterval) {
            this.rate = MathUtils.getRate(this.count - this.lastRateCount, interval);
            this.lastRateTz = now;
            this.lastRateCount = this.count;

            // throw away the first X rates so that the rolling average is
            // closer to reality
            if (this.throwAway) {
                // The first numToThrowAway rates still update rate but are kept out of the rolling
                // average.
                if (this.numThrownAway < this.numToThrowAway) {
                    this.numThrownAway++;
                    return;
                } else
                    this.throwAway = false;
            }

            this.rollingAverage.addRate(this.rate);
        }
    }

    public double getRate() {
        this.calculateRate(System.currentTimeMillis());
        return this.rate;
    }

    public double getAverageRate() {
        this.calculateRate(System.currentTimeMillis());
        return this.rollingAverage.getAverage();
    }

    /**
     * Little box that keeps track of the previous rates calculated and returns the average for the
     * last N rates
     */
    private class RollingAverage {

        private final double[] rates;
        private int index;
        private double average;

        public RollingAverage(final int num) {
            this.rates = new double[num];
            this.reset();
        }

        public void reset() {
            this.index = 0;
            this.average = 0;
            for (int i = 0; i < this.rates.length; i++) {
                // -1 marks an empty slot. calcAverage skips it, so the average covers only the
                // slots filled so far.
                this.rates[i] = -1;
            }
        }

        public void addRate(final double rate) {
            this.rates[this.index] = rate;
            // increment index
            this.index++;
            // This is a circular buffer: with 6 slots, the seventh rate overwrites the first.
            if (this.index >= this.rates.length) {
                this.index = 0;
            }
            this.calcAverage();
        }

        /**
         * Loops through all of the rates and adds them together if they have values and then divides
         * by the number of values
         */
        private void calcAverage() {
            double sum = 0;
            double num = 0;
            for (final double rate : this.rates) {
                // A rate of -1 or less would be taken for an empty slot and left out.
                if (rate > -1) {
                    sum += rate;
                    num++;
                }
            }
            this.average = sum / num;
        }

        public double getAverage() {
            return this.average;
        }

    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("Counter" + "[");
        buffer.append("count = ").append(this.count);
        buffer.append(", rate = ").append(new DecimalFormat("0.00").format(this.rate));
        if (this.rateInterval > 0) buffer.append(", rollingRate = ").append(new DecimalFormat("0.00").format(this.rollingAverage.getAverage()));
        buffer.append("]");
        return buffer.toString();
    }

}
