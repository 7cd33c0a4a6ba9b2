/*
 * Prints migration progress to standard output as tables whose width depends on the configured log
 * level. Level 0 prints nothing, 50 and above prints wide rows, and 10 to 49 prints two-column
 * rows. Header methods print column titles, and progress methods print one row per call and
 * reprint a header every 25 rows through a static counter. The summary methods print elapsed time,
 * totals and a rate at the end. computePercent, computeRate, formatBytes and formatCount supply
 * the cell values.
 */
package com.drametix.token.migration;

//////////////////////////////////////////////////////////////////////////////
class MigrationReport
{
    /**
     * Shared by both progress methods and never reset, so the header cadence carries over between
     * read and fetch tables within one run.
     */
    private static int printCount = 0;

    public static void printLine(String line)
    {
        System.out.println(line);
    }
    
    public static void printTokenizeSummary(Long tokenCount, PerfCounter timer)
    {
        long elapsed = 0;
        String newline = "";
        
        // elapsedSeconds reads the running start time, so the timer must still be started when a
        // summary is printed.
        elapsed = timer.elapsedSeconds();
        newline += "\nElapsed:         " + elapsed + " second(s)\n";
        // The figure reported excludes ColumnBatch.tokenCount from the total. The rate on the
        // next line uses the same difference.
        newline += "Tokens Created:  " + (tokenCount - ColumnBatch.tokenCount) + "\n";
        newline += "Tokens/second:   " + MigrationReport.computeRate(elapsed, tokenCount - ColumnBatch.tokenCount);
        System.out.println(newline);
    }

    public static void printDetokenizeSummary(Long tokenCount, PerfCounter timer)
    {
        long elapsed = 0;
        String newline = "";
        
        elapsed = timer.elapsedSeconds();
        newline += "\nElapsed           :         " + elapsed + " second(s)\n";
        newline += "Detokenized Tokens:  " + tokenCount + "\n";
        newline += "DeTokens/second   :   " + MigrationReport.computeRate(elapsed, tokenCount);
        System.out.println(newline);
    }

    public static void printReadHeader()
    {
        int max = 0;
        int logLevel = MigrationSettings.getInstance().getLogLevel();

        if (logLevel == 0)
        {
            return;
        }

        if (logLevel >= 50)
        {
            System.out.printf("\n%10s%10s%20s%15s%15s\n", "Read", "%Read", "Tokens", "Elapsed", "Tokens/sec");
            max = 70;
            for (int i = 0; i < max; i++)
            {
                System.out.printf("-");
            }
            System.out.println("");
        }
        else if (logLevel >= 10)
        {
            System.out.printf("\n%10s%20s\n", "%Read", "Tokens");
            max = 30;
            for (int i = 0; i < max; i++)
            {
                System.out.printf("-");
            }
            System.out.println("");
        }
    }

    public static void printFetchHeader()
    {
        int max = 0;
        int logLevel = MigrationSettings.getInstance().getLogLevel();

        if (logLevel == 0)
        {
            return;
        }

        if (logLevel >= 50)
        {
            System.out.printf("\n%10s%10s%20s%15s\n", "Row(s) Fetched", "Tokens", "Elapsed", "Tokens/sec");
            max = 70;
            for (int i = 0; i < max; i++)
            {
                System.out.printf("-");
            }
            System.out.println("");
        }
        else if (logLevel >= 10)
        {
            System.out.printf("\n%10s%20s\n", "Row(s) Fetched", "Tokens");
            max = 30;
            for (int i = 0; i < max; i++)
            {
                System.out.printf("-");
            }
            System.out.println("");
        }
    }

    public static void printDetokenizeHeader()
    {
        int max = 0;
        int logLevel = MigrationSettings.getInstance().getLogLevel();
        
        if (logLevel == 0)
        {
            return;
        }

        if (logLevel >= 50)
        {
            System.out.printf("\n%10s%10s%20s%15s%15s\n", "Read", "%Read", "DeTokens", "Elapsed", "Tokens/sec");
            max = 70;
            for (int i = 0; i < max; i++)
            {
                System.out.printf("-");
            }
            System.out.println("");
        }
        else if (logLevel >= 10)
        {
            System.out.printf("\n%10s%20s\n", "%Read", "DeTokens");
            max = 30;
            for (int i = 0; i < max; i++)
            {
                System.out.printf("-");
            }
            System.out.println("");
        }
    }

    public static void printReadProgress(Long bytesRead, Long bytesTotal, Long tokensProcessed, PerfCounter timer)
    {
        int logLevel = MigrationSettings.getInstance().getLogLevel();
        long elapsed = 0;

        if (logLevel == 0)
        {
            return;
        }

        // Once 25, 50, 75 and so on rows have been printed, the read header is printed again
        // before the next row; the very first row relies on a header printed by the caller.
        if (MigrationReport.printCount != 0 && MigrationReport.printCount % 25 == 0)
        {
            MigrationReport.printReadHeader();
        }

        if (logLevel >= 50)
        {
            elapsed = timer.elapsedSeconds();
            System.out.printf("%10s%10s%20s%15s%15s\n", MigrationReport.formatBytes(bytesRead), MigrationReport.computePercent(bytesRead, bytesTotal), tokensProcessed, elapsed, MigrationReport.computeRate(elapsed, tokensProcessed));
        }
        else if (logLevel >= 10)
        {
            System.out.printf("%10s%20s\n", MigrationReport.computePercent(bytesRead, bytesTotal), tokensProcessed);
        }

        // The counter increments even at levels 1 to 9, where no row is printed.
        MigrationReport.printCount += 1;
    }

    public static void printFetchProgress(Long rowsFetched, Long tokens, PerfCounter timer)
    {
        int logLevel = MigrationSettings.getInstance().getLogLevel();
        long elapsed = 0;
        
        if (logLevel == 0)
        {
            return;
        }

        if (MigrationReport.printCount != 0 && MigrationReport.printCount % 25 == 0)
        {
            MigrationReport.printFetchHeader();
        }

        if (logLevel >= 50)
        {
            elapsed = timer.elapsedSeconds();
            // At this level the first column passes through formatCount, while the narrow form
            // below prints the raw row count.
            System.out.printf("%10s%10s%20s%15s\n", MigrationReport.formatCount(rowsFetched), tokens, elapsed, MigrationReport.computeRate(elapsed, tokens));
        }
        else if (logLevel >= 10)
        {
            System.out.printf("%10s%20s\n", rowsFetched, tokens);
        }

        MigrationReport.printCount += 1;
    }

    public static int computePercent(Long numerator, Long denominator)
    {
        // Floating-point division keeps the fraction until the final truncation: 512 of 2048 gives
        // 25, and 2047 of 2048 gives 99. A zero denominator yields Integer.MAX_VALUE for a
        // positive numerator and 0 for a zero numerator, under Java's double-to-int rules.
        return (int) (((double) numerator) / denominator.longValue() * 100);
    }

    public static int computeRate(Long elapsed, Long tokensProcessed)
    {
        // Gives whole tokens per whole second, truncated: 1000 tokens in 3 seconds gives 333, and
        // under one elapsed second the rate is reported as 0.
        if (elapsed == 0)
        {
            return 0;
        }

        return (int) (tokensProcessed / elapsed);
    }

    public static String formatBytes(Long byteCount)
    {
        String result = "";
        // Thresholds are strict and results truncate: 1024 prints 1024B, 1536 prints 1KB, and
        // 3221225472 prints 3GB.
        if (byteCount > 1024 * 1024 * 1024)
        {
            result += (byteCount / (1024 * 1024 * 1024)) + "GB";
        }
        else if (byteCount > 1024 * 1024)
        {
            result += (byteCount / (1024 * 1024)) + "MB";
        }
        else if (byteCount > 1024)
        {
            result += (byteCount / 1024) + "KB";
        }
        else
        {
            result += byteCount + "B";
        }
        return result;
    }

    public static String formatCount(Long count)
    {
        String result = "";
        // Works like formatBytes with decimal steps: 2500000 gives 2 Millions, and exactly 1000
        // stays 1000.
        if (count > 1000000000)
        {
            result += (count / 1000000000) + " Billions";
        }
        else if (count > 1000000)
        {
            result += (count / 1000000) + " Millions";
        }
        else if (count > 1000)
        {
            result += (count / 1000) + " Thousands";
        }
        else
        {
            result += count + "";
        }
        return result;
    }

}
