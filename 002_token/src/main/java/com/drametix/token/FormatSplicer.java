package com.drametix.token;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Dissection-based tokenization. The splitter is a regular expression that must match the whole
 * value; its capturing groups dissect the value into parts. The splicer is a template, written as
 * a java.util.regex replacement string, that splices the token together: $n stands for group n
 * tokenized ($0 for the whole value), a backslash quotes the next character, and any other text is
 * copied as it is. Tokenizing a part replaces each digit by a random digit, each capital letter by
 * a random letter A-Z and each other letter by a random letter a-z; other characters are kept.
 * Text of the value outside the groups the splicer names is not in the token.
 * 
 * Example: splitter "(\d{4})-(\d{4})-(\d{4})-(\d{4})" with splicer "$1 $2 $3 $4" turns
 * "4111-1111-1111-1111" into four random groups of four digits separated by spaces.
 */
class FormatSplicer
{
    private Pattern splitter = null;

    /**
     * The parsed splicer: each element is either a String to copy or an Integer group number.
     */
    private ArrayList<Object> splicer = new ArrayList<Object>();

    /**
     * @throws TokenException
     *             If the splitter is not a valid regular expression, or the splicer is not a
     *             valid replacement for it
     */
    FormatSplicer(String splitter, String splicer) throws TokenException
    {
        try
        {
            this.splitter = Pattern.compile(splitter);
        } catch (PatternSyntaxException e)
        {
            throw new TokenException("Invalid splitter: " + e.getMessage());
        }
        int groupCount = this.splitter.matcher("").groupCount();

        // Parsed as Matcher.appendReplacement reads a replacement, without named groups: the
        // group number takes further digits while it stays within the group count.
        StringBuilder text = new StringBuilder();
        int i = 0;
        while (i < splicer.length())
        {
            char c = splicer.charAt(i++);
            if (c == '\\')
            {
                if (i == splicer.length())
                    throw new TokenException("Invalid splicer: character to be escaped is missing.");
                text.append(splicer.charAt(i++));
            } else if (c == '$')
            {
                if (i == splicer.length() || splicer.charAt(i) < '0' || splicer.charAt(i) > '9')
                    throw new TokenException("Invalid splicer: illegal group reference at " + (i - 1) + ".");
                int group = splicer.charAt(i++) - '0';
                if (group > groupCount)
                    throw new TokenException("Invalid splicer: the splitter has no group " + group + ".");
                while (i < splicer.length() && splicer.charAt(i) >= '0' && splicer.charAt(i) <= '9'
                        && group * 10 + (splicer.charAt(i) - '0') <= groupCount)
                {
                    group = group * 10 + (splicer.charAt(i++) - '0');
                }
                if (text.length() > 0)
                {
                    this.splicer.add(text.toString());
                    text.setLength(0);
                }
                this.splicer.add(Integer.valueOf(group));
            } else
            {
                text.append(c);
            }
        }
        if (text.length() > 0)
            this.splicer.add(text.toString());
    }

    /**
     * Dissects the value with the splitter and splices the tokenized groups with the splicer.
     * 
     * @param value
     *            The value to tokenize
     * @param luhn
     *            If true, the last random digit of the token becomes a check digit, so the token
     *            passes the Luhn check
     * @return The token
     * @throws TokenException
     *             If the value does not match the splitter, or a Luhn check digit is asked for a
     *             token without random digits
     */
    String transform(String value, boolean luhn) throws TokenException
    {
        Matcher m = splitter.matcher(value);
        if (!m.matches())
            throw new TokenException("The value does not match the splitter of the format.");

        SecureRandom random = TokenServiceImpl.getSecureRandom();
        StringBuilder token = new StringBuilder(value.length());
        int lastDigit = -1;
        for (Object part : splicer)
        {
            if (part instanceof String)
            {
                token.append((String) part);
                continue;
            }
            // A group that took no part in the match adds nothing.
            String group = m.group((Integer) part);
            if (group == null)
                continue;
            int i = 0;
            while (i < group.length())
            {
                int cp = group.codePointAt(i);
                i += Character.charCount(cp);
                if (Character.isDigit(cp))
                {
                    lastDigit = token.length();
                    token.append((char) ('0' + random.nextInt(10)));
                } else if (Character.isUpperCase(cp))
                    token.append((char) ('A' + random.nextInt(26)));
                else if (Character.isLetter(cp))
                    token.append((char) ('a' + random.nextInt(26)));
                else
                    token.appendCodePoint(cp);
            }
        }

        if (luhn)
        {
            if (lastDigit < 0)
                throw new TokenException("The token has no digits to hold a Luhn check digit.");
            String head = token.substring(0, lastDigit);
            String tail = token.substring(lastDigit + 1);
            return head + InternalTokenGenerators.computeLuhnCheckDigit(head, tail, true) + tail;
        }
        return token.toString();
    }
}
