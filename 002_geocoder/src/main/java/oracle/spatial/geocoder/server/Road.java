package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.MatchMode;
import oracle.spatial.geocoder.parser.GenericAddressParser;
import oracle.spatial.util.Logger;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.ARRAY;

/**
 * Each instance plays one of two roles: the query built from the parsed input, or a candidate read
 * from a database row. Scoring calls mix the two: getRoadScore runs on the input with the
 * candidate as argument, while setMatchCode runs on the candidate with the input as argument, so
 * inside a method the same field name can refer to either side.
 */
public class Road {
    /**
     * In the code below this logger is only written to when closing a result set, statement or
     * connection throws.
     */
    private static Logger log =
        Logger.getLogger("oracle.lbs.geocoder.server.Road");
    /**
     * Supplies table and index names, the partition-key column, the profile version, the
     * municipality level and flags such as seperatePrefix, useSoundex and treatSettlementAsCity,
     * and hands out the database connection.
     */
    CountryProfile countryProfile = null;

    static final boolean IGNORE_STYPE = true;
    static final boolean IGNORE_PRE_SUF = true;
    static final boolean IGNORE_CITY = true;
    static final boolean IGNORE_BASE = true;
    static final boolean IGNORE_HN = true;
    static final boolean IGNORE_POSTCODE = true;
    static final int EXACT_MATCH_SCORE = 13;

    /**
     * Segment id of a candidate; used as the duplicate key in resolve and getGoodMatch. From the
     * name query it is whichever of three stored segment ids sits beside the chosen house number.
     */
    long segmentId = -1;
    int roadId = -1;
    String languageCode = null;
    String baseName = null;
    /**
     * Alternative spelling of the base name from the parser; resolve tries it as a separate pass
     * only when it is non-null and differs from baseName.
     */
    String origBaseName = null;
    String streetName = null;
    String streetTypeBefore = null;
    String streetTypeAfter = null;
    String streetSuffix = null;
    String streetPrefix = null;
    String streetFullPrefix = null;
    String streetFullSuffix = null;
    String leftAddressFormat = null;
    String rightAddressFormat = null;
    String leftAddressScheme = null;
    String rightAddressScheme = null;
    /**
     * Kept as the string "Y" or "N", the same form as the STYPE_ATTACHED column; "Y" means the
     * street type is glued to the base name with no space, which sets the separator resolve and
     * getRoadScore use when joining them.
     */
    String streetTypeAttached = "N";
    /**
     * Used only by the third resolve pass: when the parsed base name was flagged as a street type,
     * this candidate type becomes streetTypeAfter and the house-number suffix becomes the base
     * name.
     */
    String candidateStreetType = null;
    boolean baseNameIsStreetType = false;
    int settlementId = -1;
    int municipalityId = -1;
    int parentAreaId = -1;
    int regionId = -1;
    int startHouseNumber = -1;
    int centerHouseNumber = -1;
    int endHouseNumber = -1;
    /**
     * Numeric ends of the left and right house-number ranges, read from columns 14 to 17 of the
     * segment query; setHNPercentOnRoad tests ranges through min and max, so a range may run up or
     * down.
     */
    int leftStartHouseNumber = -1;
    int leftEndHouseNumber = -1;
    int rightStartHouseNumber = -1;
    int rightEndHouseNumber = -1;
    /**
     * Alphanumeric parts of the range ends, read from columns 23 to 26 only when the profile
     * version is not "0.1"; otherwise they stay null and getHouseNumberDistance compares the plain
     * numbers.
     */
    String leftStartHouseNumber2 = null;
    String leftEndHouseNumber2 = null;
    String rightStartHouseNumber2 = null;
    String rightEndHouseNumber2 = null;
    String postalCode = null;
    String countryCode = null;

    /**
     * setHouseNumberCoordinates reads the geometry when it is set and the flat x,y ordinates array
     * otherwise, and clears the geometry once a point has been computed.
     */
    JGeometry geometry = null;
    double[] ordinates = null;
    /**
     * Copied from the area's getDca and bound to the partition-key placeholder :2 when the row was
     * fetched; toAddress passes it through unchanged.
     */
    int dca = -1;
    /**
     * On the input these hold the requested number and its non-digit tail; on a candidate from the
     * segment query setHNPercentOnRoad sets them to the located number and suffix, or the number
     * to -1 when no side or fraction fits.
     */
    int houseNumber = -1;
    String houseNumber2 = null;
    /**
     * Fraction from 0 to 1 along the segment from the range start, or -1 when the number was not
     * located; side is 'L', 'R' or a blank when no side was chosen.
     */
    double percent = -1;
    char side = ' ';
    /**
     * Both start at 1000, a value no longitude or latitude in degrees can take, and keep it when
     * no point is computed for the candidate.
     */
    double locLongitude = 1000, locLatitude = 1000;
    /**
     * Admin area the candidate is reported under; toAddress reads its settlement or municipality
     * names, and setMatchCode uses it for the area flag.
     */
    AdminArea area = null;

    /**
     * Built by setMatchCode; characters at positions 4, 5, 6, 7, 8, 10 and 15 are the flags read
     * by the *Matched methods, setMatchScore and getMatchCode.
     */
    String matchVector = null;
    /**
     * Result of getMatchCode over the vector: 1 when every flag is set, then 2, 3, 4 and 10 as
     * fewer nested flags hold, and 11 without the area flag.
     */
    int matchCode = -1;
    int matchSequence = 0;
    /**
     * stringScore and postalScore are 0 to 100 similarities from editDistance, or 100 when the
     * check does not apply; matchScore is the weighted sum built once by setMatchScore.
     */
    int stringScore;
    int postalScore;
    int matchScore = 0;

    /* --------------------------------------------------------
    // Functions used for string distance calculation
    // --------------------------------------------------------*/

    private static final int STRG_MAX = 100;

    /// weights for insert, delete or substitute operations
    private static final int W_INS = 1;
    /**
     * With all three weights equal to 1 the grid value is the plain count of single-character
     * edits, which editDistance then divides by the longer length.
     */
    private static final int W_DEL = 1;
    private static final int W_SUB = 1;

    /**
     * Used for candidates read from database rows; every other field keeps its default until the
     * fetch method fills it.
     */
    public Road(CountryProfile input) {
        countryProfile = input;
    }

    /**
     * Builds the input road from parser output. Optional parts that are null or only whitespace
     * are left null, so later null checks and stringsAreEqual(x, null) treat them as absent; a
     * null baseName becomes an empty string, while origBaseName and postalCode are stored as
     * given.
     */
    public Road(CountryProfile input, String baseName, String origBaseName,
                String streetTypeBefore, String streetTypeAfter,
                boolean streetTypeAttached, String streetPrefix,
                String streetFullPrefix, String streetSuffix,
                String streetFullSuffix, String postalCode,
                boolean baseNameIsStreetType, String candidateStreetType) {
        countryProfile = input;
        // The boolean is stored as "Y" or "N" so it can be compared directly with values read from
        // the STYPE_ATTACHED column.
        if (streetTypeAttached) {
            this.streetTypeAttached = "Y";
        } else {
            this.streetTypeAttached = "N";
        };

        if (streetPrefix != null && streetPrefix.trim().length() > 0) {
            this.streetPrefix = streetPrefix;
        };

        if (streetFullPrefix != null &&
            streetFullPrefix.trim().length() > 0) {
            this.streetFullPrefix = streetFullPrefix;
        };

        if (streetTypeBefore != null &&
            streetTypeBefore.trim().length() > 0) {
            this.streetTypeBefore = streetTypeBefore;
        };

        if (streetSuffix != null && streetSuffix.trim().length() > 0) {
            this.streetSuffix = streetSuffix;
        };

        if (streetFullSuffix != null &&
            streetFullSuffix.trim().length() > 0) {
            this.streetFullSuffix = streetFullSuffix;
        };

        if (streetTypeAfter != null &&
            streetTypeAfter.trim().length() > 0) {
            this.streetTypeAfter = streetTypeAfter;
        };

        // baseName must be non-null because resolve calls equals and trim on it without further
        // checks.
        if (baseName == null) {
            this.baseName = "";
        } else {
            this.baseName = baseName;
        };

        this.origBaseName = origBaseName;
        this.postalCode = postalCode;

        this.baseNameIsStreetType = baseNameIsStreetType;
        if (candidateStreetType != null &&
            candidateStreetType.trim().length() > 0) {
            this.candidateStreetType = candidateStreetType;
        };
    }

    /**
     * Joins the numeric part and the suffix: houseNumber 12 with houseNumber2 "A" gives "12A";
     * houseNumber -1 with "B" gives "B"; a non-positive number with no suffix gives null. As a
     * side effect a null houseNumber2 is replaced by an empty string.
     */
    private String getMatchedHouseNumber() {
        String houseNumberRtn = "";
        if (houseNumber2 == null)
            houseNumber2 = "";

        // House number
        if (houseNumber <= 0)
            // House number is all in houseNumber2
            houseNumberRtn = houseNumber2;
        else {
            houseNumberRtn = new StringBuffer().append(houseNumber).append(houseNumber2).toString();
        };
        // A blank result becomes null so the address carries no empty house number.
        if (houseNumberRtn != null && houseNumberRtn.trim().length() == 0)
            houseNumberRtn = null;

        return houseNumberRtn;
    }

    /**
     * Walks the requested suffix and the start suffix of the matched side in step: uppercase
     * letters must pair with letters, digit runs with digit runs of any length, and any other
     * character must be identical. For "A5B" against "A3" the walk stops after the digit run with
     * i at 2 and returns "A5". When the walk consumes the whole requested suffix, or fails at the
     * first character, it returns null, as it does when no side was located.
     */
    private String getMatchedHouseNumber2(String requestedHouseNumber2) {
        if ((percent < 0) || (requestedHouseNumber2 == null))
            return null;

        String matchSegmentHouseNumber2 = null;
        // Any side other than 'L' reads the right-hand start suffix.
        if (side == 'L')
            matchSegmentHouseNumber2 = leftStartHouseNumber2;
        else
            matchSegmentHouseNumber2 = rightStartHouseNumber2;

        if (matchSegmentHouseNumber2 == null)
            return null;

        int i = 0, j = 0;
        for (; (i < requestedHouseNumber2.length()) &&
            (j < matchSegmentHouseNumber2.length());
             i++, j++) {
            char iChar = requestedHouseNumber2.charAt(i);
            char jChar = matchSegmentHouseNumber2.charAt(j);
            if (isLetter(iChar)) {
                if (!isLetter(jChar))
                    break;
            } else if (isNumber(iChar)) {
                if (!isNumber(jChar))
                    break;

                // After a matching pair of digits, each index skips to the end of its own digit
                // run, so "12" lines up with "7".
                i++;
                j++;
                while (i < requestedHouseNumber2.length()) {
                    if (!isNumber(requestedHouseNumber2.charAt(i)))
                        break;
                    i++;
                }

                while (j < matchSegmentHouseNumber2.length()) {
                    if (!isNumber(matchSegmentHouseNumber2.charAt(j)))
                        break;
                    j++;
                }
                // Stopping here leaves i at the end of the digit run instead of one past it, which
                // sets the length of the returned prefix.
                if (i >= requestedHouseNumber2.length() ||
                    j >= matchSegmentHouseNumber2.length())
                    break;
            } else {
                if (!(iChar == jChar))
                    break;
            }
        }

        // The prefix ends where the walk stopped, excluding the first character that failed to
        // line up.
        if ((i < requestedHouseNumber2.length()) && (i != 0))
            return requestedHouseNumber2.substring(0, i);
        else
            return null;
    }

    /**
     * Copies this candidate's matched parts into a new GeocoderAddress and keeps the request's id
     * and match mode; unlike the one-argument overload it takes the country from this road's
     * countryCode rather than from the request.
     */
    public GeocoderAddress toAddress(CountryProfile input, GeocoderAddress gc) {
        GeocoderAddress tmpAddress = new GeocoderAddress();

        tmpAddress.id = gc.id;
        tmpAddress.country = countryCode;
        tmpAddress.street = streetName;
        tmpAddress.baseName = baseName;
        tmpAddress.streetPrefix = streetPrefix;
        tmpAddress.streetSuffix = streetSuffix;

        // Only one street type is reported: the before-type when it is set, otherwise the
        // after-type with the position flag false.
        if (streetTypeBefore != null) {
            tmpAddress.streetType = streetTypeBefore;
            tmpAddress.streetTypeBefore = true;
        } else {
            tmpAddress.streetType = streetTypeAfter;
            tmpAddress.streetTypeBefore = false;
        }

        if ("Y".equals(streetTypeAttached))
            tmpAddress.streetTypeAttached = true;
        else
            tmpAddress.streetTypeAttached = false;

        tmpAddress.houseNumber = getMatchedHouseNumber();

        tmpAddress.edgeId = segmentId;
        tmpAddress.side = side;
        // A candidate that was not located on the segment reports a fraction of 0 rather than -1.
        if (percent < 0)
            tmpAddress.percent = 0;
        else
            tmpAddress.percent = percent;

        // Coordinates are stored as longitude then latitude; they stay at 1000 when no point was
        // computed.
        double temp[] = new double[2];
        temp[0] = locLongitude;
        temp[1] = locLatitude;
        tmpAddress.coordinates = temp;

        tmpAddress.matchCode = matchCode;
        tmpAddress.matchMode = gc.matchMode;
        // The match vector text travels to the caller in the address's errorMessage buffer.
        tmpAddress.errorMessage = new StringBuffer(matchVector);
        tmpAddress.postalCode = postalCode;

        tmpAddress.dca = dca;

        // When the request's postal code equals the candidate's (trimmed, blank counting as null),
        // the request's add-on and full code are kept; otherwise the full code is just the
        // candidate's code.
        if (stringsAreEqual(gc.postalCode, tmpAddress.postalCode)) {
            tmpAddress.postalAddonCode = gc.postalAddonCode;
            tmpAddress.fullPostalCode = gc.fullPostalCode;
        } else {
            tmpAddress.fullPostalCode = tmpAddress.postalCode;
        };

        // settlement area
        if (area.isSettlement()) {
            // With a settlement area, a profile that treats settlements as cities and a non-blank
            // municipality name, the settlement becomes subArea and the municipality the
            // builtUpArea; otherwise the settlement name is the builtUpArea. Areas that are
            // neither settlement nor municipality leave these fields unset.
            Settlement matchedSettlement = (Settlement) area;
            if (countryProfile.treatSettlementAsCity() &&
                !stringsAreEqual(matchedSettlement.municipalityName, null)) {
                tmpAddress.subArea = matchedSettlement.realName;
                tmpAddress.builtUpArea = matchedSettlement.municipalityName;
            } else {
                tmpAddress.builtUpArea = matchedSettlement.realName;
            };
            tmpAddress.order1 = matchedSettlement.regionName;
        } else if (area.isMunicipality()) {
            Municipality matchedMunicipality = (Municipality) area;
            tmpAddress.builtUpArea = matchedMunicipality.realName;
            tmpAddress.order1 = matchedMunicipality.regionName;
        };

        return tmpAddress;
    }

    /**
     * Same mapping as the two-argument overload, except the country comes from the request instead
     * of the candidate.
     */
    public GeocoderAddress toAddress(GeocoderAddress gc) {
        GeocoderAddress tmpAddress = new GeocoderAddress();

        tmpAddress.id = gc.id;
        // This overload keeps the request's country instead of the candidate's countryCode.
        tmpAddress.country = gc.country;
        tmpAddress.street = streetName;
        tmpAddress.baseName = baseName;
        tmpAddress.streetPrefix = streetPrefix;
        tmpAddress.streetSuffix = streetSuffix;

        if (streetTypeBefore != null) {
            tmpAddress.streetType = streetTypeBefore;
            tmpAddress.streetTypeBefore = true;
        } else {
            tmpAddress.streetType = streetTypeAfter;
            tmpAddress.streetTypeBefore = false;
        }

        if ("Y".equals(streetTypeAttached))
            tmpAddress.streetTypeAttached = true;
        else
            tmpAddress.streetTypeAttached = false;

        tmpAddress.houseNumber = getMatchedHouseNumber();

        tmpAddress.edgeId = segmentId;
        tmpAddress.side = side;
        if (percent < 0)
            tmpAddress.percent = 0;
        else
            tmpAddress.percent = percent;

        double temp[] = new double[2];
        temp[0] = locLongitude;
        temp[1] = locLatitude;
        tmpAddress.coordinates = temp;

        tmpAddress.matchCode = matchCode;
        tmpAddress.matchMode = gc.matchMode;
        tmpAddress.errorMessage = new StringBuffer(matchVector);
        tmpAddress.postalCode = postalCode;

        tmpAddress.dca = dca;

        if (stringsAreEqual(gc.postalCode, tmpAddress.postalCode)) {
            tmpAddress.postalAddonCode = gc.postalAddonCode;
            tmpAddress.fullPostalCode = gc.fullPostalCode;
        } else {
            tmpAddress.fullPostalCode = tmpAddress.postalCode;
        };

        // settlement area
        if (area.isSettlement()) {
            Settlement matchedSettlement = (Settlement) area;
            if (countryProfile.treatSettlementAsCity() &&
                !stringsAreEqual(matchedSettlement.municipalityName, null)) {
                tmpAddress.subArea = matchedSettlement.realName;
                tmpAddress.builtUpArea = matchedSettlement.municipalityName;
            } else {
                tmpAddress.builtUpArea = matchedSettlement.realName;
            };
            tmpAddress.order1 = matchedSettlement.regionName;
        } else if (area.isMunicipality()) {
            Municipality matchedMunicipality = (Municipality) area;
            tmpAddress.builtUpArea = matchedMunicipality.realName;
            tmpAddress.order1 = matchedMunicipality.regionName;
        };

        return tmpAddress;
    }

    /**
     * Returns null when there are no input areas. A house-number phase runs first when a positive
     * number or a suffix was given and returns at once on an exact or relaxed set; with
     * matchHouseNumber and a positive number it returns its pooled leftovers unsorted. Otherwise a
     * name-only phase adds its rows to the same pool, and the pool is cut to at most
     * maxScoredResults entries within 200 points of the first candidate, one per segment id.
     */
    public ArrayList resolve(GeocoderConfig config, ConnectionManager cn,
                             ArrayList inputAreas, int inputHouseNumber,
                             String inputHouseNumber2, MatchMode inputMode,
                             int maxScoredResults) throws GeocoderException {

        if ((inputAreas == null) || inputAreas.size() == 0)
            return null;

        boolean usingSoundex = false;
        ArrayList roads = null;
        ArrayList goodResults;

        roads = new ArrayList(4);

        String saved = null;
        String savedPrefix, savedSuffix, savedTypeBefore, savedTypeAfter;
        String sepString;

        // The loops below overwrite baseName, prefix, suffix and both types; these copies let each
        // pass start from the parsed parts again.
        saved = baseName;

        savedPrefix = streetPrefix;
        savedSuffix = streetSuffix;
        savedTypeBefore = streetTypeBefore;
        savedTypeAfter = streetTypeAfter;

        // Separator used when gluing a street type to the base name: empty when the type is
        // attached, one space otherwise.
        if ("Y".equals(streetTypeAttached))
            sepString = "";
        else
            sepString = " ";

        // search for matched HN
        houseNumber = inputHouseNumber;
        // Keeps only the non-digit tail of the requested suffix: "12A" gives "A", "B" stays "B"
        // and "12" gives null.
        houseNumber2 = getHouseNumberPart2(inputHouseNumber2);
        String savedHouseNumber2 = houseNumber2;

        // The segment query needs a number to test against ranges, so this phase is skipped when
        // there is neither a positive number nor a suffix.
        if ((houseNumber > 0) || (inputHouseNumber2 != null)) {

            // Four passes: 0 uses the base name as parsed; 1 the original spelling when it
            // differs; 2 the house-number suffix as the base name; 3 the saved name through the
            // soundex index, only when base names need not match exactly and the profile enables
            // soundex. Passes 1 to 3 each set baseName themselves or are skipped with continue.
            for (int k = 0; k < 4; k++) {
                streetTypeAfter = savedTypeAfter;
                streetTypeBefore = savedTypeBefore;
                streetPrefix = savedPrefix;
                streetSuffix = savedSuffix;

                if (k == 1) {
                    if ((origBaseName == null) ||
                        baseName.equals(origBaseName)) continue;
                    baseName = origBaseName;
                } else if (k == 2) {
                    // If no type was parsed but the base name was flagged as a street type, the
                    // candidate type becomes the after-type and the suffix becomes the name;
                    // otherwise the suffix alone is used when the saved name is blank.
                    // houseNumber2 is cleared so the fetch gets no suffix, and it stays cleared
                    // through pass 3 until restored before the name phase.
                    if (streetTypeAfter == null && streetTypeBefore == null &&
                        baseNameIsStreetType && candidateStreetType != null &&
                        houseNumber2 != null) {
                        // Accra St. George -> Accra city=, St=, George
                        streetTypeAfter = candidateStreetType;
                        baseName =
                                GenericAddressParser.replaceHyphenWithSpace(houseNumber2).trim();
                        houseNumber2 = null;
                    } else if (houseNumber2 != null && stringsAreEqual(null, saved)) {
                        // Accra St. George -> Accra city= St=, George
                        baseName =
                                GenericAddressParser.replaceHyphenWithSpace(houseNumber2).trim();
                        houseNumber2 = null;
                    } else
                        continue;
                } else if (k == 3) {
                    if (inputMode.matchBaseName ||
                        (!countryProfile.useSoundex()))
                        continue;
                    baseName = saved;
                    usingSoundex = true;
                }; // if(k==3)

                // Two ways of building the searched name. Way 0 prepends the full prefix (and the
                // before-type) when the profile does not keep prefixes separate. Way 1 glues a
                // bare type before or after the name, or, with a full prefix, either restores the
                // saved parts or prepends the prefix. numTrimmedChars counts the added leading
                // characters so the LIKE pattern in the fetch grows by that much.
                for (int i = 0; i < 2; i++) {
                    int numTrimmedChars = 0;

                    if (i == 0) {
                        // When the profile keeps prefixes separate, way 0 searches the name
                        // unchanged with numTrimmedChars 0.
                        if (!countryProfile.seperatePrefix()) {
                            if (!stringsAreEqual(streetPrefix, null)) {
                                if (!stringsAreEqual(streetTypeBefore, null)) {
                                    baseName =
                                            new StringBuffer().append(streetFullPrefix).append(" ").append(streetTypeBefore).append(sepString).append(baseName).toString();
                                    // The count covers the prefix, one space and the type but not
                                    // the separator after the type: "NORTH" with "AVE" gives 9.
                                    numTrimmedChars =
                                            new StringBuffer().append(streetFullPrefix).append(" ").append(streetTypeBefore).toString() .length();
                                    streetTypeBefore = null;
                                } else {
                                    baseName =
                                            new StringBuffer().append(streetFullPrefix).append(" ").append(baseName).toString();
                                    numTrimmedChars = streetFullPrefix.length();
                                };
                                streetPrefix = null;
                            } else
                                numTrimmedChars = 0;
                        };
                    } else {
                        // Way 1 without a full prefix: a before-type is put in front and counted;
                        // otherwise the after-type is appended and the whole previous base name is
                        // counted, so "OAK" with "ST" becomes "OAK ST" with numTrimmedChars 3.
                        if (stringsAreEqual(streetFullPrefix, null)) {
                            if (!stringsAreEqual(streetTypeBefore, null)) {
                                numTrimmedChars = streetTypeBefore.length();
                                baseName =
                                        new StringBuffer().append(streetTypeBefore).append(sepString).append(baseName).toString();
                                streetTypeBefore = null;
                            } else {
                                // Counting the whole base name here means the fuzzy pattern keeps
                                // the full name plus the first fuzzyLeadingCharMatch characters
                                // that follow it.
                                numTrimmedChars = baseName.length();
                                baseName =
                                        new StringBuffer().append(baseName).append(sepString).append(streetTypeAfter).toString();
                                streetTypeAfter = null;
                            };
                        } else {
                            // With a full prefix and prefixes not kept separate, way 0 already
                            // prepended it, so way 1 searches the unprefixed saved parts with
                            // numTrimmedChars 0.
                            if (!countryProfile.seperatePrefix()) {
                                baseName = saved;
                                streetPrefix = savedPrefix;
                                streetSuffix = savedSuffix;
                                streetTypeBefore = savedTypeBefore;
                                streetTypeAfter = savedTypeAfter;
                            } else {
                                if (!stringsAreEqual(streetTypeBefore, null)) {
                                    baseName =
                                            new StringBuffer().append(streetFullPrefix).append(" ").append(streetTypeBefore).append(sepString).append(baseName).toString();
                                    numTrimmedChars =
                                            new StringBuffer().append(streetFullPrefix).append(" ").append(streetTypeBefore).toString().length();
                                    streetTypeBefore = null;
                                } else {
                                    baseName =
                                            new StringBuffer().append(streetFullPrefix).append(" ").append(baseName).toString();
                                    numTrimmedChars = streetFullPrefix.length();
                                };
                                streetPrefix = null;
                            }
                        }
                    };

                    // A blank name would make an empty LIKE pattern, so that way is skipped.
                    if (stringsAreEqual(baseName, null))
                        continue;

                    baseName = baseName.trim();

                    // The fetch reads baseName, prefix, types and postal code from this object, so
                    // it sees the variant just built.
                    goodResults =
                            fetchRoadsWithMatchedHN(cn, inputAreas, inputHouseNumber,
                                                    houseNumber2, inputMode,
                                                    config, numTrimmedChars,
                                                    usingSoundex);
                    // A set from getExactMatch wins at once and ends both phases.
                    if (goodResults != null && goodResults.size() > 0) {
                        ArrayList perfectResults =
                            getExactMatch(goodResults, false);
                        if (perfectResults != null &&
                                perfectResults.size() > 0)
                            return perfectResults;
                    }

                    // Relaxed tiers, first non-empty wins: ignore postal code; ignore settlement;
                    // ignore both; ignore both plus prefix and suffix unless the mode demands
                    // them; ignore settlement, house number and conditionally prefix and suffix
                    // while keeping the postal code. Base name and street type are checked in
                    // every tier.
                    if (goodResults != null && goodResults.size() > 0) {
                        ArrayList tmpResults =
                            getGoodMatch(goodResults, inputMode, false, true,
                                         false, false, false, false);

                        if (tmpResults != null && tmpResults.size() > 0)
                            return tmpResults;

                        tmpResults =
                                getGoodMatch(goodResults, inputMode, true, false,
                                             false, false, false, false);
                        if (tmpResults != null && tmpResults.size() > 0)
                            return tmpResults;

                        tmpResults =
                                getGoodMatch(goodResults, inputMode, true, true,
                                             false, false,
                                             false, false);
                        if (tmpResults != null && tmpResults.size() > 0)
                            return tmpResults;

                        tmpResults =
                                getGoodMatch(goodResults, inputMode, true, true,
                                             false,
                                             !inputMode.matchStreetSuffixPrefix,
                                             false, false);
                        if (tmpResults != null && tmpResults.size() > 0)
                            return tmpResults;

                        tmpResults =
                                getGoodMatch(goodResults, inputMode, true, false,
                                             false,
                                             !inputMode.matchStreetSuffixPrefix,
                                             false, true);
                        if (tmpResults != null && tmpResults.size() > 0)
                            return tmpResults;
                    }; // if(goodResults !=null && goodResults.size()>0 )

                    // Rows that formed no qualifying set are pooled for the final scored cut.
                    if (goodResults != null && goodResults.size() > 0)
                        roads.addAll(goodResults);

                    // Way 1 is only needed when there is a prefix or before-type to fold, or an
                    // after-type to add to a name shorter than the fuzzy prefix length; otherwise
                    // the inner loop ends after way 0.
                    if ((stringsAreEqual(streetFullPrefix, null) &&
                         stringsAreEqual(streetTypeBefore, null) &&
                         (baseName.length() >= config.fuzzyLeadingCharMatch ||
                          stringsAreEqual(streetTypeAfter, null))))
                        break;
                }; //for(int i=0; i<2; i++)
            }; //for(int k=0; k<4; k++)
        }; //if((houseNumber>0)||(inputHouseNumber2!=null))

        // This is the same list object as roads, so rows from the name phase are appended after
        // the house-number phase rows.
        ArrayList goodResults1 = roads;
        // In strict house-number mode a name-only hit cannot satisfy the request, so the pooled
        // house-number rows are returned without sorting or trimming.
        if (inputMode.matchHouseNumber && inputHouseNumber > 0)
            return goodResults1;
        // continue regular processing without HN

        // Restore variables
        baseName = saved;
        // Every parsed part, the suffix and the soundex flag are restored so the name phase
        // repeats the pass scheme from the start.
        streetPrefix = savedPrefix;
        streetSuffix = savedSuffix;

        streetTypeBefore = savedTypeBefore;
        streetTypeAfter = savedTypeAfter;
        // The name fetch uses the requested number only to choose the nearest of three numbers
        // stored on each road row.
        int tmpHouseNumber = inputHouseNumber;
        houseNumber2 = savedHouseNumber2;
        usingSoundex = false;
        // Same four passes and two ways as the house-number phase, but each variant goes to
        // fetchRoadsWithMatchedName and only getExactMatch can end the search early.
        for (int achance = 0; achance < 4; achance++) {
            streetTypeAfter = savedTypeAfter;
            streetTypeBefore = savedTypeBefore;
            streetPrefix = savedPrefix;
            streetSuffix = savedSuffix;

            if (achance == 1) { //fullstreetname
                if (origBaseName == null || baseName.equals(origBaseName))
                    continue;
                baseName = origBaseName;
            } else if (achance == 2) {
                if (streetTypeAfter == null && streetTypeBefore == null &&
                    baseNameIsStreetType && candidateStreetType != null &&
                    houseNumber2 != null) {
                    // Accra St. George -> Accra city=, St=, George
                    streetTypeAfter = candidateStreetType;
                    baseName =
                            GenericAddressParser.replaceHyphenWithSpace(houseNumber2).trim();
                    houseNumber2 = null;
                } else if (houseNumber2 != null &&
                           stringsAreEqual(null, saved)) {
                    // Accra St. George -> Accra city= St=, George
                    baseName =
                            GenericAddressParser.replaceHyphenWithSpace(houseNumber2).trim();
                    houseNumber2 = null;
                } else
                    continue;
            } else if (achance == 3) {
                if (inputMode.matchBaseName || !countryProfile.useSoundex())
                    continue;
                baseName = saved;
                usingSoundex = true;
            }; // if(achance==3)

            for (int i = 0; i < 2; i++) {
                int numTrimmedChars = 0;

                if (i == 0) {
                    if (!countryProfile.seperatePrefix()) {
                        if (!stringsAreEqual(streetPrefix, null)) {
                            if (!stringsAreEqual(streetTypeBefore, null)) {
                                baseName =
                                        new StringBuffer().append(streetFullPrefix).append(" ").append(streetTypeBefore).append(sepString).append(baseName).toString();
                                numTrimmedChars =
                                        new StringBuffer().append(streetFullPrefix).append(" ").append(streetTypeBefore).toString().length();
                                streetTypeBefore = null;
                            } else {
                                baseName =
                                        new StringBuffer().append(streetFullPrefix).append(" ").append(baseName).toString();
                                numTrimmedChars = streetFullPrefix.length();
                            };
                            streetPrefix = null;
                        } else
                            numTrimmedChars = 0;
                    };
                } else {
                    if (stringsAreEqual(streetFullPrefix, null)) {
                        if (!stringsAreEqual(streetTypeBefore, null)) {
                            numTrimmedChars = streetTypeBefore.length();
                            baseName =
                                    new StringBuffer().append(streetTypeBefore).append(sepString).append(baseName).toString();
                            streetTypeBefore = null;
                        } else {
                            numTrimmedChars = baseName.length();
                            baseName =
                                    new StringBuffer().append(baseName).append(sepString).append(streetTypeAfter).toString();
                            streetTypeAfter = null;
                        };
                    } else {
                        if (!countryProfile.seperatePrefix()) {
                            baseName = saved;
                            streetPrefix = savedPrefix;
                            streetSuffix = savedSuffix;
                            streetTypeBefore = savedTypeBefore;
                            streetTypeAfter = savedTypeAfter;
                        } else {
                            if (!stringsAreEqual(streetTypeBefore, null)) {
                                baseName =
                                        new StringBuffer().append(streetFullPrefix).append(" ").append(streetTypeBefore).append(sepString).append(baseName).toString();
                                numTrimmedChars =
                                        new StringBuffer().append(streetFullPrefix).append(" ").append(streetTypeBefore).toString().length();
                                streetTypeBefore = null;
                            } else {
                                baseName =
                                        new StringBuffer().append(streetFullPrefix).append(" ").append(baseName).toString();
                                numTrimmedChars = streetFullPrefix.length();
                            };
                            streetPrefix = null;
                        }
                    }
                };

                if (stringsAreEqual(baseName, null))
                    continue;
                baseName = baseName.trim();

                // Here getExactMatch is called with noHN true, so a row whose street name,
                // settlement and postal flags are set also counts as exact.
                goodResults =
                        fetchRoadsWithMatchedName(cn, inputAreas, tmpHouseNumber,
                                                  inputMode, config,
                                                  numTrimmedChars, usingSoundex);
                // Rows that produced no exact set are pooled for the scored cut.
                if (goodResults != null && goodResults.size() >= 0) {
                    ArrayList perfectResults =
                        getExactMatch(goodResults, true);
                    if (perfectResults != null && perfectResults.size() > 0)
                        return perfectResults;
                    if (goodResults != null) {
                        goodResults1.addAll(goodResults);
                    }
                }; // if(goodResults !=null && goodResults.size()>=0 )
                if ((stringsAreEqual(streetFullPrefix, null) &&
                     stringsAreEqual(streetTypeBefore, null) &&
                     (baseName.length() >= config.fuzzyLeadingCharMatch ||
                      stringsAreEqual(streetTypeAfter, null))))
                    break;
            }; //for(int i=0; i<2; i++)
        }

        // Returns the empty pool as is, so an empty list and not null reaches the caller.
        if (goodResults1 == null || goodResults1.size() == 0)
            return goodResults1;
        // The first road the Sorter yields is taken as the reference, and its matchScore sets the
        // cut-off for the rest.
        Sorter sorter = new Sorter(goodResults1);
        Road firstRoad = (Road) sorter.getNext();
        int firstScore = firstRoad.matchScore;

        Road currentRoad;
        ArrayList finalRoads = new ArrayList(4);
        Hashtable table = new Hashtable(finalRoads.size());
        finalRoads.add(firstRoad);
        table.put(new StringBuffer().append(firstRoad.segmentId).append("").toString(), firstRoad);
        // Each iteration, including skipped duplicates, counts toward maxScoredResults. With a
        // limit of 3 and yields A(1500), B(1450, same segment as A), C(1400), B is skipped and the
        // result is A and C; a road scoring under 1300 would end the loop.
        for (int i = 1;
             i < maxScoredResults && sorter.hasNext(); i++) {
            currentRoad = (Road) sorter.getNext();
            if (currentRoad.matchScore < firstScore - 200)
                break;
            if (table.get(new StringBuffer().append(currentRoad.segmentId).append("").toString()) != null)
                continue;
            finalRoads.add(currentRoad);
            table.put(new StringBuffer().append(currentRoad.segmentId).append("").toString(), currentRoad);
        }

        return finalRoads;

    }

    /**
     * For roads fetched through the parent-area query, finds which input area the row belongs to:
     * municipality inputs are compared with the row's municipalityId and every other kind with its
     * settlementId. Returns null when none matches.
     */
    private AdminArea getMatchedArea(Road r, ArrayList inputAreas) {
        for (int i = 0; i < inputAreas.size(); i++) {
            AdminArea tmpArea = (AdminArea) (inputAreas.get(i));
            if (tmpArea.isMunicipality()) {
                if (r.municipalityId == tmpArea.getAreaId())
                    return tmpArea;
            } else if (r.settlementId == tmpArea.getAreaId())
                return tmpArea;
        }

        return null;
    }

    /**
     * Returns null when there is neither a positive number nor a suffix, or the base name is
     * blank. Otherwise one query per non-region input area joins the road and segment tables on
     * road id and partition key, keeps segments whose overall range and one side range cover the
     * number, and turns each row that passes the filters into a scored, located candidate.
     */
    private ArrayList fetchRoadsWithMatchedHN(ConnectionManager cn,
                                              ArrayList inputAreas,
                                              int inputHouseNumber,
                                              String inputHouseNumber2,
                                              MatchMode matchMode,
                                              GeocoderConfig config,
                                              int numTrimmedChars,
                                              boolean usingSoundex) throws GeocoderException {

        if (inputHouseNumber <= 0 && inputHouseNumber2 == null)
            return null;

        if (baseName == null)
            return null;
        baseName = baseName.trim();
        if (baseName.length() == 0)
            return null;

        // The four suffix columns are selected for every profile version except "0.1"; their
        // presence shifts the point x and y columns from positions 23 and 24 to 27 and 28.
        String h2String = "";
        if (!countryProfile.getVersion().equals("0.1"))
            h2String =
                    ",l_start_hn2, l_end_hn2, r_start_hn2, r_end_hn2 ";

        GeocoderException ge = null;
        Connection dbCon = null;
        // Placeholders: :1 area id, :2 partition key, :3 two-letter country code, :4 base-name
        // pattern or soundex input, and :5 ten times for the house number. JDBC binds them by
        // position, so the ten :5 occurrences become parameters 5 to 14. The hint names the
        // municipality base-name index, with "sd" appended for its soundex form.
        String queryMUN =
            new StringBuffer().append("select /*+ ORDERED USE_NL(a b) index ( a, idx").append(countryProfile.getTableSuffix()).append("_road_munbn").append(usingSoundex ? "sd" :
                                                                                                                                               "").append(") index( b, ").append("").append("idx").append(countryProfile.getTableSuffix()).append("_road_seg_rid) */ ").append("b.ROAD_SEGMENT_ID, a.LANG_CODE, a.NAME, a.BASE_NAME, ").append("a.PREFIX, a.SUFFIX, a.STYPE_BEFORE, a.STYPE_AFTER, a.STYPE_ATTACHED, ").append("L_ADDR_FORMAT, R_ADDR_FORMAT, L_ADDR_SCHEME, R_ADDR_SCHEME, ").append("L_START_HN, L_END_HN, R_START_HN, R_END_HN, a.POSTAL_CODE, ").append("b.GEOMETRY.sdo_ordinates, a.SETTLEMENT_ID, a.MUNICIPALITY_ID, a.PARENT_AREA_ID ").append(h2String).append(", b.geometry.sdo_point.x, b.geometry.sdo_point.y ").append(" from ").append(countryProfile.getRoadTableName()).append(" a, ").append(countryProfile.getRoadSegmentTableName()).append(" b ").append("where a.municipality_id=:1 and a.").append(countryProfile.getPartitionKeyColumnName()).append("=:2 and a.country_code_2=:3 and ").append(usingSoundex ?
                                                                                                                                                                                                                                                                                                                                                                                                   "soundex(a.base_name)=soundex(:4) and " :
                                                                                                                                                                                                                                                                                                                                                                                                   "a.base_name like :4 and ").append("a.road_id=b.road_id and a.").append(countryProfile.getPartitionKeyColumnName()).append("=b.").append(countryProfile.getPartitionKeyColumnName()).append(" and b.start_hn<=:5 and b.end_hn>=:5 and ").append("((b.l_start_hn<=:5 and b.l_end_hn>=:5) or ").append("(b.l_start_hn>=:5 and b.l_end_hn<=:5) or ").append("(b.r_start_hn<=:5 and b.r_end_hn>=:5) or ").append("(b.r_start_hn>=:5 and b.r_end_hn<=:5)) order by road_segment_id").toString();

        // Differs from the municipality query only in filtering on settlement_id with the
        // settlement base-name index; the select list, and so the column positions read below, are
        // identical.
        String queryBUA =
            new StringBuffer().append("select /*+ ORDERED USE_NL(a b) index ( a, idx").append(countryProfile.getTableSuffix()).append("_road_setbn").append(usingSoundex ? "sd" :
                                                                                                                                               "").append(") index( b, ").append("").append("idx").append(countryProfile.getTableSuffix()).append("_road_seg_rid) */ ").append("b.ROAD_SEGMENT_ID, a.LANG_CODE, a.NAME, a.BASE_NAME, ").append("a.PREFIX, a.SUFFIX, a.STYPE_BEFORE, a.STYPE_AFTER, a.STYPE_ATTACHED, ").append("L_ADDR_FORMAT, R_ADDR_FORMAT, L_ADDR_SCHEME, R_ADDR_SCHEME, ").append("L_START_HN, L_END_HN, R_START_HN, R_END_HN, a.POSTAL_CODE, ").append("b.GEOMETRY.sdo_ordinates, a.SETTLEMENT_ID, a.MUNICIPALITY_ID, a.PARENT_AREA_ID ").append(h2String).append(", b.geometry.sdo_point.x, b.geometry.sdo_point.y ").append(" from ").append(countryProfile.getRoadTableName()).append(" a, ").append(countryProfile.getRoadSegmentTableName()).append(" b ").append("where a.settlement_id=:1 and a.").append(countryProfile.getPartitionKeyColumnName()).append("=:2 and a.country_code_2=:3 and ").append(usingSoundex ?
                                                                                                                                                                                                                                                                                                                                                                                                   "soundex(a.base_name)=soundex(:4) and " :
                                                                                                                                                                                                                                                                                                                                                                                                   "a.base_name like :4 and ").append("a.").append(countryProfile.getPartitionKeyColumnName()).append("=b.").append(countryProfile.getPartitionKeyColumnName()).append(" and a.road_id=b.road_id and ").append("b.start_hn<=:5 and b.end_hn>=:5 and ").append("((b.l_start_hn<=:5 and b.l_end_hn>=:5) or ").append("(b.l_start_hn>=:5 and b.l_end_hn<=:5) or ").append("(b.r_start_hn<=:5 and b.r_end_hn>=:5) or ").append("(b.r_start_hn>=:5 and b.r_end_hn<=:5)) order by road_segment_id").toString();


        // Filters on parent_area_id with the parent base-name index; used for municipalities when
        // built-up areas are not matched and the profile's municipality level is above 1.
        String queryParent =
            new StringBuffer().append("select /*+ ORDERED USE_NL(a b) index ( a, idx").append(countryProfile.getTableSuffix()).append("_road_PARBN").append(usingSoundex ? "sd" :
                                                                                                                                               "").append(") index( b, ").append("").append("idx").append(countryProfile.getTableSuffix()).append("_road_seg_rid) */ ").append("b.ROAD_SEGMENT_ID, a.LANG_CODE, a.NAME, a.BASE_NAME, ").append("a.PREFIX, a.SUFFIX, a.STYPE_BEFORE, a.STYPE_AFTER, a.STYPE_ATTACHED, ").append("L_ADDR_FORMAT, R_ADDR_FORMAT, L_ADDR_SCHEME, R_ADDR_SCHEME, ").append("L_START_HN, L_END_HN, R_START_HN, R_END_HN, a.POSTAL_CODE, ").append("b.GEOMETRY.sdo_ordinates, a.SETTLEMENT_ID, a.MUNICIPALITY_ID, a.PARENT_AREA_ID ").append(h2String).append(", b.geometry.sdo_point.x, b.geometry.sdo_point.y ").append(" from ").append(countryProfile.getRoadTableName()).append(" a, ").append(countryProfile.getRoadSegmentTableName()).append(" b ").append("where a.parent_area_id=:1 and a.").append(countryProfile.getPartitionKeyColumnName()).append("=:2 and a.country_code_2=:3 and ").append(usingSoundex ?
                                                                                                                                                                                                                                                                                                                                                                                                   "soundex(a.base_name)=soundex(:4) and " :
                                                                                                                                                                                                                                                                                                                                                                                                   "a.base_name like :4 and ").append("a.road_id=b.road_id and a.").append(countryProfile.getPartitionKeyColumnName()).append("=b.").append(countryProfile.getPartitionKeyColumnName()).append(" and b.start_hn<=:5 and b.end_hn>=:5 and ").append("((b.l_start_hn<=:5 and b.l_end_hn>=:5) or ").append("(b.l_start_hn>=:5 and b.l_end_hn<=:5) or ").append("(b.r_start_hn<=:5 and b.r_end_hn>=:5) or ").append("(b.r_start_hn>=:5 and b.r_end_hn<=:5)) order by road_segment_id").toString();


        ArrayList resultRoads = new ArrayList();

        PreparedStatement pstmtMUN = null;
        PreparedStatement pstmtParent = null;
        PreparedStatement pstmtBUA = null;

        ResultSet res = null;
        // areaIdTable drops repeated segment and name rows across areas; parentAreaIdsTable makes
        // each shared parent area query only once.
        Hashtable areaIdTable = new Hashtable(3);
        Hashtable parentAreaIdsTable = new Hashtable(inputAreas.size());

        try {
            dbCon = countryProfile.getConnection(cn);

            for (int i = 0; i < inputAreas.size(); i++) {
                String query;
                PreparedStatement pstmt;

                AdminArea tmp = (AdminArea) (inputAreas.get(i));
                // Regions are never queried for streets.
                if (tmp.isRegion())
                    continue;
                // Get record from the database

                if (tmp.isSettlement() && matchMode.matchBuiltupArea) {
                    // Should match BUA
                    query = queryBUA;
                    // Each of the three statements is prepared on first use and reused for later
                    // areas of the same kind.
                    if (pstmtBUA == null)
                        pstmtBUA = dbCon.prepareStatement(query);
                    pstmt = pstmtBUA;
                } else {
                    // Should match other admin areas or BUA is not available

                    if (tmp.isMunicipality() && !matchMode.matchBuiltupArea &&
                        countryProfile.getMunicipalityLevel() > 1) {
                        query = queryParent;
                        if (pstmtParent == null)
                            pstmtParent = dbCon.prepareStatement(query);
                        pstmt = pstmtParent;
                    } else {
                        query = queryMUN;
                        if (pstmtMUN == null)
                            pstmtMUN = dbCon.prepareStatement(query);
                        pstmt = pstmtMUN;
                    }
                }

                // A settlement searched without built-up-area matching binds its parent id at the
                // municipality level to the municipality query; a municipality under a level above
                // 1 binds its parent one level up to the parent query. Either way, a parent id
                // already queried skips the area, so several settlements in one municipality give
                // one query.
                if ((tmp.isSettlement() && !matchMode.matchBuiltupArea)) {
                    if (parentAreaIdsTable.get(new Integer(tmp.getParentAreaId(countryProfile.getMunicipalityLevel()))) !=
                        null)
                        continue;
                    parentAreaIdsTable.put(new Integer(tmp.getParentAreaId(countryProfile.getMunicipalityLevel())), tmp);
                    pstmt.setInt(1, tmp.getParentAreaId(countryProfile.getMunicipalityLevel()));
                } else if (tmp.isMunicipality() && !matchMode.matchBuiltupArea &&
                           countryProfile.getMunicipalityLevel() > 1) {
                    if (parentAreaIdsTable.get(new Integer(tmp.getParentAreaId(countryProfile.getMunicipalityLevel() -
                                                                                1))) !=
                        null)
                        continue;
                    parentAreaIdsTable.put(new Integer(tmp.getParentAreaId(countryProfile.getMunicipalityLevel() - 1)), tmp);
                    pstmt.setInt(1, tmp.getParentAreaId(countryProfile.getMunicipalityLevel() - 1));
                } else {
                    pstmt.setInt(1, tmp.getAreaId());
                }
                pstmt.setInt(2, tmp.getDca());
                pstmt.setString(3, tmp.getCountryCode2());
                // Only a fetch-size hint for the driver; it does not limit how many rows are read.
                pstmt.setFetchSize(10);

                // Pattern for :4: the exact name when base names must match or soundex is used;
                // for a leading digit, the digit run plus "%" ("42ND" and "42" both give "42%"); a
                // name shorter than fuzzyLeadingCharMatch plus numTrimmedChars is bound as is;
                // otherwise that many leading characters plus "%", e.g. "MAPLE" with 3 and 0 gives
                // "MAP%".
                if (matchMode.matchBaseName || usingSoundex) {
                    pstmt.setString(4, baseName);
                } else if (Character.isDigit(baseName.charAt(0))) {
                    int j = 0;
                    for (j = 0; j < baseName.length(); j++) {
                        if (!Character.isDigit(baseName.charAt(j))) {
                            pstmt.setString(4,
                                            new StringBuffer().append(baseName.substring(0, j)).append("%").toString());
                            break;
                        }
                    }
                    if (j >= baseName.length())
                        pstmt.setString(4,
                                        new StringBuffer().append(baseName).append("%").toString());
                } else if (baseName.length() <
                           config.fuzzyLeadingCharMatch + numTrimmedChars) {
                    pstmt.setString(4, baseName);
                } else {
                    pstmt.setString(4,
                                    new StringBuffer().append(baseName.substring(0,
                                                                       config.fuzzyLeadingCharMatch +
                                                                       numTrimmedChars)).append("%").toString());
                }
                // All ten occurrences of :5 get the same requested number.
                pstmt.setInt(5, inputHouseNumber);
                pstmt.setInt(6, inputHouseNumber);
                pstmt.setInt(7, inputHouseNumber);
                pstmt.setInt(8, inputHouseNumber);
                pstmt.setInt(9, inputHouseNumber);
                pstmt.setInt(10, inputHouseNumber);
                pstmt.setInt(11, inputHouseNumber);
                pstmt.setInt(12, inputHouseNumber);
                pstmt.setInt(13, inputHouseNumber);
                pstmt.setInt(14, inputHouseNumber);
                res = pstmt.executeQuery();

                while (res.next()) {
                    Road tmpRoad = new Road(countryProfile);

                    // determine current segment
                    tmpRoad.dca = tmp.getDca();
                    // Column positions follow the select list: 1 segment id, 2 language, 3 full
                    // name, 4 base name, 5 to 9 prefix, suffix and types, 10 to 13 formats and
                    // schemes, 14 to 17 range ends, 18 postal code, 19 ordinates, 20 to 22 area
                    // ids.
                    tmpRoad.segmentId = res.getLong(1);
                    tmpRoad.postalCode = res.getString(18);
                    tmpRoad.languageCode = res.getString(2);
                    tmpRoad.streetName = res.getString(3);
                    tmpRoad.baseName = res.getString(4);
                    tmpRoad.streetPrefix = res.getString(5);
                    tmpRoad.streetSuffix = res.getString(6);
                    tmpRoad.streetTypeBefore = res.getString(7);
                    tmpRoad.streetTypeAfter = res.getString(8);
                    tmpRoad.streetTypeAttached = res.getString(9);
                    tmpRoad.leftAddressFormat = res.getString(10);
                    tmpRoad.rightAddressFormat = res.getString(11);

                    // Segments without any address format are skipped.
                    if (tmpRoad.leftAddressFormat == null &&
                        tmpRoad.rightAddressFormat == null)
                        continue;

                    tmpRoad.leftAddressScheme = res.getString(12);
                    tmpRoad.rightAddressScheme = res.getString(13);
                    tmpRoad.leftStartHouseNumber = res.getInt(14);
                    tmpRoad.leftEndHouseNumber = res.getInt(15);
                    tmpRoad.rightStartHouseNumber = res.getInt(16);
                    tmpRoad.rightEndHouseNumber = res.getInt(17);
                    tmpRoad.settlementId = res.getInt(20);
                    tmpRoad.municipalityId = res.getInt(21);
                    tmpRoad.parentAreaId = res.getInt(22);
                    if (!countryProfile.getVersion().equals("0.1")) {
                        tmpRoad.leftStartHouseNumber2 = res.getString(23);
                        tmpRoad.leftEndHouseNumber2 = res.getString(24);
                        tmpRoad.rightStartHouseNumber2 = res.getString(25);
                        tmpRoad.rightEndHouseNumber2 = res.getString(26);
                    }

                    tmpRoad.countryCode = tmp.getCountryCode2();

                    // A row from the parent query may belong to any input municipality, so its
                    // area is looked up by id; other rows take the area that was queried.
                    if (tmp.isMunicipality() && !matchMode.matchBuiltupArea &&
                        countryProfile.getMunicipalityLevel() > 1) {
                        tmpRoad.area = getMatchedArea(tmpRoad, inputAreas);
                    } else
                        tmpRoad.area = tmp;

                    // Drops rows that contradict a demanded part: a base name not equal to the
                    // input's; a candidate type that neither equals the input type in the same
                    // position, nor starts with it, nor equals the other-position type; a
                    // candidate postal code neither equal to nor starting with a non-blank input
                    // code. An input after-type "ST" keeps a candidate "STREET".
                    if ((matchMode.matchBaseName && !tmpRoad.baseName.equals(baseName)) || (matchMode.matchStreetType && tmpRoad.streetTypeBefore != null && !tmpRoad.streetTypeBefore.equals(streetTypeBefore) && (streetTypeBefore == null || !tmpRoad.streetTypeBefore.startsWith(streetTypeBefore)) && !tmpRoad.streetTypeBefore.equals(streetTypeAfter)) || (matchMode.matchStreetType && tmpRoad.streetTypeAfter != null && !tmpRoad.streetTypeAfter.equals(streetTypeAfter) && (streetTypeAfter == null || !tmpRoad.streetTypeAfter.startsWith(streetTypeAfter)) && !tmpRoad.streetTypeAfter.equals(streetTypeBefore)) || (matchMode.matchPostalCode && !stringsAreEqual(postalCode, null) && tmpRoad.postalCode != null && !tmpRoad.postalCode.equals(postalCode) && !tmpRoad.postalCode.startsWith(postalCode)))
                        continue;

                    // With exact base names demanded the filter above already guaranteed equality,
                    // so the edit distance is not computed.
                    if (matchMode.matchBaseName)
                        tmpRoad.stringScore = 100;
                    else
                        tmpRoad.stringScore = getRoadScore(tmpRoad);

                    // Rows below config.fuzzyStrDist are dropped, except soundex rows scoring at
                    // least 60. With fuzzyStrDist 80 a score of 65 is dropped normally but kept
                    // under soundex.
                    if ((tmpRoad.stringScore < config.fuzzyStrDist) &&
                        (!(usingSoundex && tmpRoad.stringScore >= 60)))
                        continue;
                    // avoid duplicate
                    if (!stringsAreEqual(postalCode, null)) {
                        // The duplicate key includes the postal code only when the input has one:
                        // segment, postal code and name, else segment and name.
                        if (areaIdTable.get(new StringBuffer().append(tmpRoad.segmentId).append(":").append(tmpRoad.postalCode).append(":").append(tmpRoad.streetName).toString()) !=
                            null)
                            continue;
                        areaIdTable.put(new StringBuffer().append(tmpRoad.segmentId).append(":").append(tmpRoad.postalCode).append(":").append(tmpRoad.streetName).toString(),
                                        tmpRoad);
                    } else {
                        if (areaIdTable.get(new StringBuffer().append(tmpRoad.segmentId).append(":").append(tmpRoad.streetName).toString()) !=
                            null)
                            continue;
                        areaIdTable.put(new StringBuffer().append(tmpRoad.segmentId).append(":").append(tmpRoad.streetName).toString(),
                                        tmpRoad);
                    };

                    // A missing code on either side gives the full 100, so only two present codes
                    // are compared by edit distance.
                    if (stringsAreEqual(postalCode, null)) {
                        tmpRoad.postalScore = 100;
                    } else if (stringsAreEqual(tmpRoad.postalCode, null)) {
                        tmpRoad.postalScore = 100;
                    } else
                        tmpRoad.postalScore =
                                editDistance(tmpRoad.postalCode, postalCode);

                    // Sets side, fraction, houseNumber and houseNumber2 on the candidate; with
                    // matchHouseNumber a row that could not be located is dropped.
                    tmpRoad.setHNPercentOnRoad(inputHouseNumber,
                                               inputHouseNumber2);
                    if (tmpRoad.percent < 0 && matchMode.matchHouseNumber)
                        continue;

                    // added into result set
                    tmpRoad.setMatchCode(config, this);
                    if (!tmpRoad.matchModeMet(matchMode))
                        continue;

                    // Vertices come from the geometry's ordinate array; when it is null, the
                    // geometry's point x and y are used instead, at columns 23 and 24 or 27 and 28
                    // depending on whether the suffix columns were selected.
                    ARRAY array = (ARRAY) res.getArray(19);
                    if (array != null) {
                        tmpRoad.ordinates = array.getDoubleArray();
                    } else {
                        tmpRoad.ordinates = new double[2];
                        int xCol = countryProfile.getVersion().equals("0.1") ? 23 : 27;
                        tmpRoad.ordinates[0] = res.getDouble(xCol);
                        tmpRoad.ordinates[1] = res.getDouble(xCol + 1);
                    }
                    // Must follow setHNPercentOnRoad, because the point is interpolated from the
                    // fraction it computed.
                    tmpRoad.setHouseNumberCoordinates();

                    tmpRoad.setMatchScore();
                    resultRoads.add(tmpRoad);

                } // while(res.next())

                res.close();
                // The municipality and settlement statements are closed after area 1 and after
                // every fourth area (4, 8, ...) and are prepared again on next use; the parent
                // statement stays open until the finally block.
                if (i == 1 || i > 0 && i % 4 == 0) {
                    if (pstmtMUN != null) {
                        try {
                            pstmtMUN.close();
                            pstmtMUN = null;
                        } catch (Exception ignored) {
                            log.error(ignored);
                        };
                    }
                    if (pstmtBUA != null) {
                        try {
                            pstmtBUA.close();
                            pstmtBUA = null;
                        } catch (Exception ignored) {
                            log.error(ignored);
                        };
                    }
                }
            }
        } catch (SQLException ex) {
            // Any failure becomes a GeocoderException with severity 60 that the finally block
            // throws after releasing resources, so rows gathered so far are not returned.
            ex.printStackTrace(System.err);
            ge = new GeocoderException();
            ge.subComponent = "Road.fetchRoadsWithMatchedHN";
            ge.severityLevel = 60;
            ge.description = ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            ge = new GeocoderException();
            ge.subComponent = "Road.fetchRoadsWithMatchedHN";
            ge.severityLevel = 60;
            ge.description = ex.getMessage();
        } finally {
            if (res != null)
                try {
                    res.close();
                } catch (Exception ignored) {
                    log.error(ignored);
                };
            if (pstmtMUN != null)
                try {
                    pstmtMUN.close();
                    pstmtMUN = null;
                } catch (Exception ignored) {
                    log.error(ignored);
                };
            if (pstmtBUA != null)
                try {
                    pstmtBUA.close();
                    pstmtBUA = null;
                } catch (Exception ignored) {
                    log.error(ignored);
                };
            if (pstmtParent != null)
                try {
                    pstmtParent.close();
                    pstmtParent = null;
                } catch (Exception ignored) {
                    log.error(ignored);
                };
            // The connection goes back to the ConnectionManager that supplied it rather than being
            // closed here.
            if (dbCon != null)
                try {
                    cn.release(dbCon);
                } catch (Exception ignored) {
                    log.error(ignored);
                };
            // Throwing only after cleanup means the statements and the connection are released on
            // the failure path as well.
            if (ge != null)
                throw ge;
        }
        return resultRoads;

    } // fetchRoadsWithMatchedHN

    /**
     * Public name-only lookup on the road table with select *, so every value is read by its
     * position in that table. Returns null for a blank name. Each road row carries three sample
     * house numbers with side, position and segment id; the one nearest the requested number is
     * chosen, and no range test, fraction or interpolation is done.
     */
    public ArrayList fetchRoadsWithMatchedName(ConnectionManager cp,
                                               ArrayList inputAreas,
                                               int inputHouseNumber,
                                               MatchMode matchMode,
                                               GeocoderConfig config,
                                               int numTrimmedChars,
                                               boolean usingSoundex) throws GeocoderException {

        if (baseName == null)
            return null;
        baseName = baseName.trim();
        if (baseName.length() == 0) {
            return null;
        }

        GeocoderException ge = null;
        Connection dbCon = null;
        // The three queries differ only in the area column filtered (municipality, settlement or
        // parent) and the index named in the hint; the :1 to :4 bindings match the segment query.
        String queryMUN =
            new StringBuffer().append("select /*+ index(a, idx").append(countryProfile.getTableSuffix()).append("_ROAD_MUNBN").append(usingSoundex ? "sd" :
                                                                                                                                 "").append(") */").append(" * from ").append(countryProfile.getRoadTableName()).append(" a where municipality_id=:1 and ").append(countryProfile.getPartitionKeyColumnName()).append("=:2 and COUNTRY_CODE_2=:3 and ").append(usingSoundex ?
                                                                                                                                                                                                                                                                                                                                                                                                     "soundex(base_name)=soundex(:4) " :
                                                                                                                                                                                                                                                                                                                                                                                                     "base_name like :4").toString();


        String queryBUA =
            new StringBuffer().append("select /*+ index(a, idx").append(countryProfile.getTableSuffix()).append("_ROAD_SETBN").append(usingSoundex ? "sd" :
                                                                                                                                 "").append(") */").append(" * from ").append(countryProfile.getRoadTableName()).append(" a where settlement_id=:1 and ").append(countryProfile.getPartitionKeyColumnName()).append("=:2 and COUNTRY_CODE_2=:3 and ").append(usingSoundex ?
                                                                                                                                                                                                                                                                                                                                                                                                     "soundex(base_name)=soundex(:4) " :
                                                                                                                                                                                                                                                                                                                                                                                                     "base_name like :4").toString();


        String queryParent =
            new StringBuffer().append("select /*+ index(a, idx").append(countryProfile.getTableSuffix()).append("_ROAD_PARBN").append(usingSoundex ? "sd" :
                                                                                                                                 "").append(") */").append(" * from ").append(countryProfile.getRoadTableName()).append(" a where parent_area_id=:1 and ").append(countryProfile.getPartitionKeyColumnName()).append("=:2 and COUNTRY_CODE_2=:3 and ").append(usingSoundex ?
                                                                                                                                                                                                                                                                                                                                                                                                     "soundex(base_name)=soundex(:4) " :
                                                                                                                                                                                                                                                                                                                                                                                                     "base_name like :4").toString();


        ArrayList resultRoads = new ArrayList();

        PreparedStatement pstmtMUN = null;
        PreparedStatement pstmtParent = null;
        PreparedStatement pstmtBUA = null;

        ResultSet res = null;
        Hashtable areaIdTable = new Hashtable(5);
        Hashtable parentAreaIdsTable = new Hashtable(inputAreas.size());
        Hashtable sToLTable = null;
        sToLTable = new Hashtable(5);

        try {
            dbCon = countryProfile.getConnection(cp);

            for (int i = 0; i < inputAreas.size(); i++) {
                String query;
                PreparedStatement pstmt;

                AdminArea tmp = (AdminArea) (inputAreas.get(i));
                if (tmp.isRegion())
                    continue;
                // Get record from the database

                if (tmp.isSettlement() && matchMode.matchBuiltupArea) {
                    // Should match BUA
                    query = queryBUA;
                    if (pstmtBUA == null)
                        pstmtBUA = dbCon.prepareStatement(query);
                    pstmt = pstmtBUA;
                } else {
                    // Should match other admin areas or BUA is not available

                    if (tmp.isMunicipality() && !matchMode.matchBuiltupArea &&
                        countryProfile.getMunicipalityLevel() > 1) {
                        query = queryParent;
                        if (pstmtParent == null)
                            pstmtParent = dbCon.prepareStatement(query);
                        pstmt = pstmtParent;
                    } else {
                        query = queryMUN;
                        if (pstmtMUN == null)
                            pstmtMUN = dbCon.prepareStatement(query);
                        pstmt = pstmtMUN;
                    }
                }

                if ((tmp.isSettlement() && !matchMode.matchBuiltupArea)) {
                    if (parentAreaIdsTable.get(new Integer(tmp.getParentAreaId(countryProfile.getMunicipalityLevel()))) !=
                        null)
                        continue;
                    parentAreaIdsTable.put(new Integer(tmp.getParentAreaId(countryProfile.getMunicipalityLevel())), tmp);
                    pstmt.setInt(1, tmp.getParentAreaId(countryProfile.getMunicipalityLevel()));
                } else if (tmp.isMunicipality() && !matchMode.matchBuiltupArea &&
                           countryProfile.getMunicipalityLevel() > 1) {
                    if (parentAreaIdsTable.get(new Integer(tmp.getParentAreaId(countryProfile.getMunicipalityLevel() - 1))) !=
                        null)
                        continue;
                    parentAreaIdsTable.put(new Integer(tmp.getParentAreaId(countryProfile.getMunicipalityLevel() - 1)), tmp);
                    pstmt.setInt(1, tmp.getParentAreaId(countryProfile.getMunicipalityLevel() - 1));
                } else {
                    pstmt.setInt(1, tmp.getAreaId());
                }

                pstmt.setInt(2, tmp.getDca());
                pstmt.setString(3, tmp.getCountryCode2());
                // Same pattern rules as the house-number fetch, except an all-digit name is bound
                // without "%": "42" matches only "42" here, while "42ND" still gives "42%".
                if (matchMode.matchBaseName || usingSoundex) {
                    pstmt.setString(4, baseName);
                } else if (Character.isDigit(baseName.charAt(0))) {
                    int j = 0;
                    for (j = 0; j < baseName.length(); j++) {
                        if (!Character.isDigit(baseName.charAt(j))) {
                            pstmt.setString(4,
                                            new StringBuffer().append(baseName.substring(0, j)).append("%").toString());
                            break;
                        }
                    }
                    if (j >= baseName.length())
                        pstmt.setString(4, baseName);
                } else if (baseName.length() <
                           config.fuzzyLeadingCharMatch + numTrimmedChars)
                    pstmt.setString(4, baseName);
                else
                    pstmt.setString(4,
                                    new StringBuffer().append(baseName.substring(0,
                                                                       config.fuzzyLeadingCharMatch +
                                                                       numTrimmedChars)).append("%").toString());

                res = pstmt.executeQuery();

                while (res.next()) {
                    Road tmpRoad = new Road(countryProfile);

                    // determine current segment
                    tmpRoad.dca = tmp.getDca();
                    // Road id is column 1 and postal code column 28.
                    tmpRoad.roadId = res.getInt(1);

                    tmpRoad.postalCode = res.getString(28);

                    // Columns 13 to 15 hold three house numbers; with positional columns 16 to 18
                    // sides, 19 to 24 coordinate pairs and 25 to 27 segment ids. With 10, 50 and
                    // 90, input 20 picks 10, 80 picks 90 and 45 picks 50; a non-positive input
                    // always picks the middle one.
                    int h1 = res.getInt(13);
                    int h2 = res.getInt(14);
                    int h3 = res.getInt(15);
                    if ((inputHouseNumber > 0) &&
                        (inputHouseNumber <= h1 ||
                         inputHouseNumber < h2 &&
                         inputHouseNumber - h1 < h2 - inputHouseNumber)) {
                        tmpRoad.houseNumber = h1;
                        String tmp_side = res.getString(16);
                        if (tmp_side != null)
                            tmpRoad.side = tmp_side.charAt(0);
                        tmpRoad.locLongitude = res.getDouble(19);
                        tmpRoad.locLatitude = res.getDouble(20);
                        tmpRoad.segmentId = res.getLong(25);
                    } else if ((inputHouseNumber > 0) &&
                               (inputHouseNumber >= h3 ||
                                inputHouseNumber > h2 &&
                                inputHouseNumber - h2 > h3 - inputHouseNumber)) {
                        tmpRoad.houseNumber = h3;
                        String tmp_side = res.getString(18);
                        if (tmp_side != null) {
                            tmpRoad.side = tmp_side.charAt(0);
                        }
                        tmpRoad.locLongitude = res.getDouble(23);
                        tmpRoad.locLatitude = res.getDouble(24);
                        tmpRoad.segmentId = res.getLong(27);
                    } else {
                        tmpRoad.houseNumber = h2;
                        String tmp_side = res.getString(17);
                        if (tmp_side != null) {
                            tmpRoad.side = tmp_side.charAt(0);
                        }
                        tmpRoad.locLongitude = res.getDouble(21);
                        tmpRoad.locLatitude = res.getDouble(22);
                        tmpRoad.segmentId = res.getLong(26);
                    };

                    // Column 31 holds the house-number suffix reported for the chosen number.
                    tmpRoad.houseNumber2 = res.getString(31);

                    tmpRoad.settlementId = res.getInt(2);
                    tmpRoad.municipalityId = res.getInt(3);
                    tmpRoad.parentAreaId = res.getInt(4);
                    tmpRoad.languageCode = res.getString(5);
                    tmpRoad.streetName = res.getString(6);
                    tmpRoad.baseName = res.getString(7);
                    tmpRoad.streetPrefix = res.getString(8);
                    tmpRoad.streetSuffix = res.getString(9);
                    tmpRoad.streetTypeBefore = res.getString(10);
                    tmpRoad.streetTypeAfter = res.getString(11);
                    tmpRoad.streetTypeAttached = res.getString(12);
                    tmpRoad.countryCode = tmp.getCountryCode2();

                    if (tmp.isMunicipality() && !matchMode.matchBuiltupArea &&
                        countryProfile.getMunicipalityLevel() > 1) {
                        tmpRoad.area = getMatchedArea(tmpRoad, inputAreas);
                    } else
                        tmpRoad.area = tmp;

                    // If the stored base name equals the input name plus its after-type, the
                    // stored name is split to match: input "OAK" with "ST", not attached, turns a
                    // candidate named "OAK ST" into base "OAK" with type "ST".
                    if (tmpRoad.streetTypeAfter == null &&
                        streetTypeAfter != null) {
                        if ((streetTypeAttached.charAt(0) == 'N' &&
                             tmpRoad.baseName.equals(new StringBuffer().append(baseName).append(" ").append(streetTypeAfter).toString())) ||
                            (streetTypeAttached.charAt(0) == 'Y' &&
                             tmpRoad.baseName.equals(new StringBuffer().append(baseName).append(streetTypeAfter).toString()))) {
                            tmpRoad.streetTypeAfter = streetTypeAfter;
                            tmpRoad.baseName = baseName;
                        }
                    }

                    // Same rejection rules as in the house-number fetch, with the postal code test
                    // skipping null or empty input codes.
                    if ((matchMode.matchBaseName && !tmpRoad.baseName.equals(baseName)) || (matchMode.matchStreetType && tmpRoad.streetTypeBefore != null && !tmpRoad.streetTypeBefore.equals(streetTypeBefore) && (streetTypeBefore == null || !tmpRoad.streetTypeBefore.startsWith(streetTypeBefore)) && !tmpRoad.streetTypeBefore.equals(streetTypeAfter)) || (matchMode.matchStreetType && tmpRoad.streetTypeAfter != null && !tmpRoad.streetTypeAfter.equals(streetTypeAfter) && (streetTypeAfter == null || !tmpRoad.streetTypeAfter.startsWith(streetTypeAfter)) && !tmpRoad.streetTypeAfter.equals(streetTypeBefore)) || (matchMode.matchPostalCode && postalCode != null && !postalCode.equals("") && tmpRoad.postalCode != null && !tmpRoad.postalCode.equals(postalCode) && !tmpRoad.postalCode.startsWith(postalCode)))
                        continue;

                    if (matchMode.matchBaseName)
                        tmpRoad.stringScore = 100;
                    else
                        tmpRoad.stringScore = getRoadScore(tmpRoad);

                    if ((tmpRoad.stringScore < config.fuzzyStrDist) &&
                        (!(usingSoundex && tmpRoad.stringScore >= 60)))
                        continue;

                    // Duplicate key is always name, segment and postal code here, whether or not
                    // the input has a postal code.
                    if (areaIdTable.get(new StringBuffer().append(tmpRoad.streetName).append(":").append(tmpRoad.segmentId).append(":").append(tmpRoad.postalCode).toString()) !=
                        null)
                        continue;
                    areaIdTable.put(new StringBuffer().append(tmpRoad.streetName).append(":").append(tmpRoad.segmentId).append(":").append(tmpRoad.postalCode).toString(),
                                    tmpRoad);

                    if (stringsAreEqual(postalCode, null)) {
                        tmpRoad.postalScore = 100;
                    } else if (stringsAreEqual(tmpRoad.postalCode, null)) {
                        tmpRoad.postalScore = 100;
                    } else
                        tmpRoad.postalScore =
                                editDistance(tmpRoad.postalCode, postalCode);

                    // No fraction is computed, so percent stays -1: house-number flag 4 is set
                    // only when the input had no number or suffix, and toAddress reports a
                    // fraction of 0 at the stored point.
                    tmpRoad.setMatchCode(config, this);
                    if (!tmpRoad.matchModeMet(matchMode))
                        continue;

                    tmpRoad.setMatchScore();
                    resultRoads.add(tmpRoad);
                } // while(res.next())
                // Unlike the house-number fetch, statements are recycled only after every fourth
                // area, not after area 1.
                if (i > 0 && i % 4 == 0) {
                    if (pstmtMUN != null) {
                        try {
                            pstmtMUN.close();
                            pstmtMUN = null;
                        } catch (Exception ignored) {
                            log.error(ignored);
                        };
                    }
                    if (pstmtBUA != null) {
                        try {
                            pstmtBUA.close();
                            pstmtBUA = null;
                        } catch (Exception ignored) {
                            log.error(ignored);
                        };
                    }
                }
            }
        } //try

        catch (SQLException ex) {
            // SQL, null-pointer and other failures are all wrapped the same way and thrown from
            // the finally block.
            ge = new GeocoderException();
            ge.subComponent = "Road.fetchRoadsWithMatchedName";
            ge.severityLevel = 60;
            ge.description = ex.getMessage();
        } catch (NullPointerException ex) {
            ge = new GeocoderException();
            ge.subComponent = "Road.fetchRoadsWithMatchedName";
            ge.severityLevel = 60;
            ge.description = ex.getMessage();
        } catch (Exception ex) {
            ge = new GeocoderException();
            ge.subComponent = "Road.fetchRoadsWithMatchedName";
            ge.severityLevel = 60;
            ge.description = ex.getMessage();
        } finally {
            if (res != null)
                try {
                    res.close();
                } catch (Exception ignored) {
                    log.error(ignored);
                };
            if (pstmtMUN != null)
                try {
                    pstmtMUN.close();
                } catch (Exception ignored) {
                    log.error(ignored);
                };
            if (pstmtBUA != null)
                try {
                    pstmtBUA.close();
                } catch (Exception ignored) {
                    log.error(ignored);
                };
            if (pstmtParent != null)
                try {
                    pstmtParent.close();
                } catch (Exception ignored) {
                    log.error(ignored);
                };
            if (dbCon != null)
                try {
                    cp.release(dbCon);
                } catch (Exception ignored) {
                    log.error(ignored);
                };
            if (ge != null)
                throw ge;
        }


        return resultRoads;

    } // fetchRoadsWithMatchedName

    /**
     * First pass keeps match-code-1 rows whose suffixes also line up: the row has both start
     * suffixes and a located suffix at least as long as the shortest range suffix, or the input
     * has no suffix and the row lacks a start suffix on a side. Only if none qualify does a second
     * pass take every match-code-1 row, plus, with noHN, rows whose street name, settlement and
     * postal flags are all set. Returns null when nothing qualifies.
     */
    private ArrayList getExactMatch(ArrayList goodResults, boolean noHN) {
        ArrayList perfectResults = null;
        if (goodResults == null)
            return null;

        for (int h = 0; h < goodResults.size(); h++) {
            Road rd = (Road) (goodResults.get(h));
            if (rd.matchCode == 1) {
                // houseNumber2 without a prefix here is the input's suffix. Example: located
                // suffix "A" against range suffixes "A", "C", "B" and "D" has length 1, equal to
                // the shortest, so the row qualifies.
                if ((rd.leftStartHouseNumber2 != null &&
                     rd.rightStartHouseNumber2 != null &&
                     rd.houseNumber2 != null &&
                     rd.houseNumber2.length() >=
                     Math.min(Math.min(rd.leftStartHouseNumber2.length(),
                                       rd.leftEndHouseNumber2.length()),
                              Math.min(rd.rightStartHouseNumber2.length(),
                                       rd.rightEndHouseNumber2.length()))) ||
                    (houseNumber2 == null &&
                     (rd.leftStartHouseNumber2 == null ||
                      rd.rightStartHouseNumber2 == null))) {
                    if (perfectResults == null)
                        perfectResults = new ArrayList(3);

                    perfectResults.add(rd);
                }
            }
        }
        if (perfectResults != null && perfectResults.size() > 0)
            return perfectResults;
        // The second pass repeats the match-code-1 test without the suffix conditions, so every
        // row rejected above only for its suffix comes back here.
        for (int h = 0; h < goodResults.size(); h++) {
            Road rd = (Road) (goodResults.get(h));
            if (rd.matchCode == 1 ||
                (noHN && rd.streetNameMatched() && rd.settlementMatched() &&
                 rd.postalCodeMatched())) {
                if (perfectResults == null)
                    perfectResults = new ArrayList();

                perfectResults.add(rd);
            }
        }
        return perfectResults;
    }

    /**
     * Keeps rows that meet the match mode and every check whose ignore flag is false, with a
     * fraction of at least 0 serving as the house-number check. Only the first row per segment id
     * is kept. Returns null when nothing passes.
     */
    private ArrayList getGoodMatch(ArrayList goodResults, MatchMode inputMode,
                                   boolean ignoreSettlement,
                                   boolean ignorePostal, boolean ignoreStype,
                                   boolean ignorePre_suf, boolean ignoreBase,
                                   boolean ignoreHN) {
        ArrayList perfectResults = null;
        Hashtable perIds = new Hashtable(goodResults.size());
        if (goodResults == null)
            return null;

        for (int h = 0; h < goodResults.size(); h++) {
            Road rd = (Road) (goodResults.get(h));
            if (rd.matchModeMet(inputMode) == true)
            {
                // Each ignore flag short-circuits its check, so passing true accepts rows whatever
                // that flag holds.
                if ((ignoreHN ||
                     rd.percent >= 0) &&
                    (ignoreBase || rd.baseNameMatched()) &&
                    (ignoreStype ||
                     rd.streetTypeMatched()) &&
                    (ignorePre_suf || rd.prefixSuffixMatched()) &&
                    (ignoreSettlement ||
                     rd.settlementMatched()) &&
                    (ignorePostal ||
                     rd.postalCodeMatched()))
                {
                    if (perfectResults == null)
                        perfectResults = new ArrayList();
                    // perfectResults is created before the duplicate test, so a list is never null
                    // once any row has passed.
                    if (perIds.get(new StringBuffer().append(rd.segmentId).append("").toString()) !=
                        null)
                        continue;
                    perfectResults.add(rd);
                    perIds.put(new StringBuffer().append(rd.segmentId).append("").toString(), rd);
                }
            }
        }
        return perfectResults;
    };

    /**
     * Returns the part after the leading digits, or null when the input is null or all digits:
     * "12A" gives "A", "B" gives "B", "007" gives null.
     */
    private String getHouseNumberPart2(String input) {
        int i;

        if (input == null)
            return null;

        for (i = 0; i < input.length(); i++) {
            if (!isNumber(input.charAt(i)))
                break;
        };

        if (i >= 0 && i < input.length()) {
            return input.substring(i);
        } else
            return null;
    }

    /**
     * Picks a side, then the fraction along it. A side whose scheme is "M" wins if its range holds
     * the number, left before right; else parity picks the "E" or "O" side holding it. The
     * fraction is (|b1|+1)/(|b2|+2), with b1 and b2 the distances from start to input and to range
     * end: range 1 to 99 and input 25 give b1 -24, b2 -98 and 25/100 = 0.25.
     */
    private void setHNPercentOnRoad(int inputHN, String inputHN2) {

        // done = 1 means no fraction is computed below; percent then keeps its previous value,
        // which is -1 for a freshly built candidate.
        int done = 0;
        int startHN =
                this.leftStartHouseNumber; //first check if this road contains HN
        int endHN = this.leftEndHouseNumber;

        int rightStartHN = this.rightStartHouseNumber;
        int rightEndHN = this.rightEndHouseNumber;

        // Side is still a blank here on a fresh candidate, so the first matching rule decides it.
        if (leftAddressScheme != null &&
            leftAddressScheme.equals("M")) {
            if (inputHN >= Math.min(startHN, endHN) &&
                inputHN <= Math.max(startHN, endHN))
                side = 'L';
        };
        if (side == ' ' && rightAddressScheme != null &&
            rightAddressScheme.equals("M")) {
            if (inputHN >= Math.min(rightStartHN, rightEndHN) &&
                inputHN <= Math.max(rightStartHN, rightEndHN)) {
                side = 'R';
            }
        }

        int inputHNParity = inputHN;
        // Parity comes from the last character of the suffix when it is a digit, so 12 with suffix
        // "-3" counts as odd; otherwise the number itself decides.
        if (inputHN2 != null && isNumber(inputHN2.charAt(inputHN2.length() - 1))) {
            try {
                inputHNParity =
                        Integer.parseInt(inputHN2.substring(inputHN2.length() -
                                                                     1));
            } catch (Exception e) {
                inputHNParity = inputHN;
            }
        }

        // Even numbers look for an "E" side and odd ones for an "O" side; the left side is tried
        // first in each case.
        if (side == ' ') {
            if (inputHNParity % 2 == 0) {
                if (leftAddressScheme != null &&
                    leftAddressScheme.equals("E") &&
                    inputHN >= Math.min(startHN, endHN) &&
                    inputHN <= Math.max(startHN, endHN)) {
                    side = 'L';
                } else if (rightAddressScheme != null &&
                           rightAddressScheme.equals("E") &&
                           inputHN >= Math.min(rightStartHN, rightEndHN) &&
                           inputHN <= Math.max(rightStartHN, rightEndHN)) {
                    side = 'R';
                }
            } else {
                if (leftAddressScheme != null &&
                    leftAddressScheme.equals("O") &&
                    inputHN >= Math.min(startHN, endHN) &&
                    inputHN <= Math.max(startHN, endHN)) {
                    side = 'L';
                } else if (rightAddressScheme != null &&
                           rightAddressScheme.equals("O") &&
                           inputHN >= Math.min(rightStartHN, rightEndHN) &&
                           inputHN <= Math.max(rightStartHN, rightEndHN)) {
                    side = 'R';
                }
            }
        };

        long b1 = 0, b2 = 0;

        // A side whose range does not hold the number leaves done set and the fraction unchanged.
        if (side == 'L') {
            if (inputHN >= Math.min(startHN, endHN) &&
                inputHN <= Math.max(startHN, endHN)) {
                b1 =
 getHouseNumberDistance(startHN, leftStartHouseNumber2, inputHN, inputHN2);
                b2 =
 getHouseNumberDistance(startHN, leftStartHouseNumber2, endHN,
                        leftEndHouseNumber2);
            } else {
                done = 1;
            };
        } else if (side == 'R') {
            if (inputHN >= Math.min(rightStartHN, rightEndHN) &&
                inputHN <= Math.max(rightStartHN, rightEndHN)) {
                b1 =
 getHouseNumberDistance(rightStartHN, rightStartHouseNumber2, inputHN,
                        inputHN2);
                b2 =
 getHouseNumberDistance(rightStartHN, rightStartHouseNumber2, rightEndHN,
                        rightEndHouseNumber2);
            } else {
                done = 1;
            };
        }
        else {
            percent = -1;
            done = 1;
        }

        if (done == 0) {
            // The fraction is kept only when input and end lie on the same side of the start and
            // the input is no farther out than the end. A descending range 99 to 1 with input 25
            // gives b1 74, b2 98 and 75/100 = 0.75; a one-number range gives 0.5.
            if ((b1 == 0) || (b1 > 0 && b2 > 0) || (b1 < 0 && b2 < 0)) {
                if (Math.abs(b1) > Math.abs(b2))
                    percent = -1;
                else if (b1 == 0 && b2 == 0)
                    percent = 0.5;
                else
                    percent = (Math.abs(b1) + 1) * 1.0 / (Math.abs(b2) + 2);
            } else {
                percent = -1;
            };
        };

        //Get houseNumber2 of the matched HN
        if ((percent < 0) || (percent > 1)) {
            // A fraction outside 0 to 1 marks the candidate as not located; otherwise it records
            // the requested number and the part of the suffix that lined up with the segment.
            houseNumber = -1;
        } else {
            houseNumber = inputHN;
            houseNumber2 = getMatchedHouseNumber2(inputHN2);
        };
    }

    /**
     * Only ASCII uppercase A to Z counts; lowercase and accented letters fall into the branch that
     * requires identical characters in the suffix walks.
     */
    private boolean isLetter(int i) {
        if (i >= ((int) ('A')) && i <= ((int) ('Z')))
            return true;
        else
            return false;
    }

    /**
     * Character.isDigit also accepts non-ASCII Unicode digits.
     */
    private boolean isNumber(char input) {
        return Character.isDigit(input);
    }

    /**
     * True exactly when Long.parseLong accepts the text: "42" and "-7" are numbers, "42ND" and ""
     * are not.
     */
    private boolean isNumber(String input) {
        long lNumber = 0;
        try {
            lNumber = Long.parseLong(input);
        } catch (Exception e) {
            return false;
        }
        ;
        return true;
    }

    /**
     * Signed distance first minus second, refined along the suffixes: a letter pair multiplies by
     * 10 and adds (difference × 10) / 26, a digit-run pair multiplies by 10 per digit of the
     * longer run and adds the numeric difference, and other characters must be equal. Returns the
     * plain difference when either suffix is null, and stops at the first pair that does not line
     * up.
     */
    private long getHouseNumberDistance(int inputHN, String inputHN2,
                                        int rangeHN, String rangeHN2) {
        if (inputHN2 == null || rangeHN2 == null)
            return inputHN - rangeHN;

        long c = inputHN - rangeHN;
        int i = 0, j = 0;
        for (; (i < inputHN2.length()) && (j < rangeHN2.length());
             i++, j++) {
            char iChar = inputHN2.charAt(i);
            char jChar = rangeHN2.charAt(j);
            // Letter pairs: (10,"Z",10,"A") gives 250 / 26 = 9, while (10,"B",10,"A") gives 10 /
            // 26 = 0 in integer division.
            if (isLetter(iChar)) {
                if (!isLetter(jChar)) {
                    return c;
                } else {
                    c = c * 10 + (iChar - jChar) * 10 / 26;
                }
            } else if (isNumber(iChar)) {
                if (!isNumber(jChar)) {
                    return c;
                }

                // Digit runs: (5,"-12",5,"-3") passes the equal hyphens, then scales 0 by 100 for
                // the two-digit run and adds 12 - 3, giving 9.
                int startI = i;
                int startJ = j;
                i++;
                j++;
                while (i < inputHN2.length()) {
                    if (!isNumber(inputHN2.charAt(i)))
                        break;
                    i++;
                }

                while (j < rangeHN2.length()) {
                    if (!isNumber(rangeHN2.charAt(j)))
                        break;
                    j++;
                }

                // Scaling by the longer run keeps the earlier difference ahead of the run's own
                // difference in magnitude.
                int g = 0;
                for (; g < Math.max(Math.abs(i - startI), Math.abs(j - startJ));
                     g++)
                    c *= 10;

                int a = 0, b = 0;
                try {
                    a = Integer.parseInt(inputHN2.substring(startI, i));
                    b = Integer.parseInt(rangeHN2.substring(startJ, j));
                } catch (Exception e) {
                }
                ;

                c += a - b;
            } else {
                if (!(iChar == jChar))
                    return c;
            }
        }
        return c;
    };

    /**
     * One dynamic-programming cell; only dist is read by neighbouring cells, the three candidate
     * costs are kept beside it.
     */
    private static class Grid {
        int w_subst; // Distance due to substitution
        int w_del; // Distance due to deletion
        int w_ins; // Distance due to insertion
        int dist; // Min distance
    } // class grid

    // calculate string edit-distance between a road object and current object
    // returned value is used as string score
    private int getRoadScore(Road road2) {
        // A score under 85 is lifted to 85 when one name is an all-digit prefix of the other
        // followed by a non-digit, so "42" against "42ND" scores 85.
        int score = editDistance(road2.baseName, baseName);
        if (score == 100) {
            return score;
        } else if (score < 85) {
            if (baseName.startsWith(road2.baseName) &&
                    isNumber(road2.baseName) &&
                    !isNumber(baseName.charAt(road2.baseName.length())))
                return 85;
            if (road2.baseName.startsWith(baseName) &&
                    isNumber(baseName) &&
                    !isNumber(road2.baseName.charAt(baseName.length())))
                return 85;
        };

        // Names of equal length cannot be brought closer by appending parts, so the raw score is
        // final.
        if (baseName.length() == road2.baseName.length())
            return score;

        // in the following , bname= full basename, full name
        // adjust score by comparing full names
        if (baseName.length() < road2.baseName.length()) {
            // The shorter input name is extended with its after-type and then its full suffix, and
            // the best score is kept: input "OAK" with type "ST", not attached, against "OAK ST"
            // returns 100.
            String bname = baseName;

            if (!stringsAreEqual(streetTypeAfter, null)) {
                if ("Y".equals(streetTypeAttached))
                    bname = new StringBuffer().append(bname).append(streetTypeAfter).toString();
                else
                    bname = new StringBuffer().append(bname).append(" ").append(streetTypeAfter).toString();

                int tempscore = editDistance(road2.baseName, bname);
                if (tempscore == 100)
                    return 100; //perfect score
                if (score < tempscore)
                    score = tempscore;
            };

            if (!stringsAreEqual(streetFullSuffix, null)) {
                int tempscore =
                        editDistance(road2.baseName,
                                     new StringBuffer().append(bname).append(" ").append(streetFullSuffix).toString());
                if (tempscore == 100)
                    return 100; //perfect score
                if (score < tempscore)
                    score = tempscore;
            };
        } else {
            // Mirror case: the candidate's own name is extended with its after-type and full
            // suffix and compared with the shorter input name.
            String bname = road2.baseName;

            if (!stringsAreEqual(road2.streetTypeAfter, null)) {
                if ("Y".equals(road2.streetTypeAttached))
                    bname = new StringBuffer().append(bname).append(road2.streetTypeAfter).toString();
                else
                    bname = new StringBuffer().append(bname).append(" ").append(road2.streetTypeAfter).toString();

                int tempscore = editDistance(baseName, bname);
                if (tempscore == 100)
                    return 100; //perfect score
                if (score < tempscore)
                    score = tempscore;
            };

            if (!stringsAreEqual(road2.streetFullSuffix, null)) {
                int tempscore = editDistance(new StringBuffer().append(bname).append(" ").append(road2.streetFullSuffix).toString(),
                                             baseName);
                if (tempscore == 100)
                    return 100; //perfect score
                if (score < tempscore)
                    score = tempscore;
            }
        };

        return score;
    }

    // compare two characters, treating hyphen as space and accented
    // capital letters as their plain forms
    private static boolean charsAreEqual(char input1, char input2) {
        // The relation is symmetric: a hyphen equals any Unicode space character, and the listed
        // uppercase accented letters equal their plain capitals; lowercase letters are equal only
        // when identical.
        if (input1 == input2)
            return true;
        else if (input1 == '-' && Character.isSpaceChar(input2))
            return true;
        else if (input2 == '-' && Character.isSpaceChar(input1))
            return true;
        else if ((input1 == 'À' || input1 == 'Á' || input1 == 'Â' ||
                  input1 == 'Ã' || input1 == 'Ä' || input1 == 'Å') &&
                 (input2 == 'A'))
            return true;
        else if ((input2 == 'À' || input2 == 'Á' || input2 == 'Â' ||
                  input2 == 'Ã' || input2 == 'Ä' || input2 == 'Å') &&
                 (input1 == 'A'))
            return true;
        else if ((input1 == 'Ç') && (input2 == 'C') ||
                 (input1 == 'C') && (input2 == 'Ç'))
            return true;
        else if ((input1 == 'È' || input1 == 'É' || input1 == 'Ê' ||
                  input1 == 'Ë') && (input2 == 'E'))
            return true;
        else if ((input2 == 'È' || input2 == 'É' || input2 == 'Ê' ||
                  input2 == 'Ë') && (input1 == 'E'))
            return true;
        else if ((input1 == 'Ì' || input1 == 'Í' || input1 == 'Î' ||
                  input1 == 'Ï') && (input2 == 'I'))
            return true;
        else if ((input2 == 'Ì' || input2 == 'Í' || input2 == 'Î' ||
                  input2 == 'Ï') && (input1 == 'I'))
            return true;
        else if ((input1 == 'Ñ') && (input2 == 'N') ||
                 (input1 == 'N') && (input2 == 'Ñ'))
            return true;
        else if ((input1 == 'Ò' || input1 == 'Ó' || input1 == 'Ô' ||
                  input1 == 'Õ' || input1 == 'Ö') && (input2 == 'O'))
            return true;
        else if ((input2 == 'Ò' || input2 == 'Ó' || input2 == 'Ô' ||
                  input2 == 'Õ' || input2 == 'Ö') && (input1 == 'O'))
            return true;
        else if ((input1 == 'Ù' || input1 == 'Ú' || input1 == 'Û' ||
                  input1 == 'Ü') && (input2 == 'U'))
            return true;
        else if ((input2 == 'Ù' || input2 == 'Ú' || input2 == 'Û' ||
                  input2 == 'Ü') && (input1 == 'U'))
            return true;
        else if ((input1 == 'Ý') && (input2 == 'Y') ||
                 (input1 == 'Y') && (input2 == 'Ý'))
            return true;
        else
            return false;
    }

    // similarity score (0-100) derived from the edit distance between two strings
    public static int editDistance(String input1, String input2) {
        // Computes the Levenshtein distance and turns it into round(100 - distance × 100 / longer
        // length). "MAIN" against "MAINE" has distance 1, giving 100 - 20 = 80; one empty string
        // gives 0.
        int i, j; // Counter variables
        int len1, len2; // lengths of s1, s2

        String s1, s2;
        // The longer string becomes s1 so rows span the longer length; the leading space makes
        // index 0 the empty-prefix row and column.
        if (input1.length() > input2.length()) {
            s1 = new StringBuffer().append(" ").append(input1).toString();
            s2 = new StringBuffer().append(" ").append(input2).toString();
        } else {
            s1 = new StringBuffer().append(" ").append(input2).toString();
            s2 = new StringBuffer().append(" ").append(input1).toString();
        }
        ;

        Grid grid[][] = null;

        len1 = s1.length() - 1; // Set length
        len2 = s2.length() - 1; // Set length

        // Special cases
        if (len1 == 0 && len2 == 0)
            return 0;

        // The grid is square on the longer length; only rows 0 to len1 and columns 0 to len2 are
        // filled.
        grid = new Grid[Math.max(len1, len2) + 1][Math.max(len1, len2) + 1];
        for (int z = 0; z < grid.length; z++)
            for (int z1 = 0; z1 < grid[z].length; z1++)
                grid[z][z1] = new Grid();

        // Set boundary conditions
        grid[0][0].dist = 0; // The trivial

        // Set up column boundary
        for (j = 1; j <= len2; j++)
            grid[0][j].dist = grid[0][j - 1].dist + W_INS;

        // set up row boundary
        for (i = 1; i <= len1; i++)
            grid[i][0].dist = grid[i - 1][0].dist + W_DEL;

        // Now take care of the rest
        for (i = 1; i <= len2; i++) {
            // Each outer step fills row i to the right of the diagonal, then column i below it, so
            // every cell's upper, left and diagonal neighbours are already set when it is
            // computed.
            for (j = i; j <= len2; j++) {
                // Check for equality. If so, no substitution cost at all
                if (charsAreEqual(s1.charAt(i), s2.charAt(j)))
                    grid[i][j].w_subst = grid[i - 1][j - 1].dist;
                else
                    grid[i][j].w_subst = grid[i - 1][j - 1].dist +
                        W_SUB;

                /***********************************************************************
                         * The following cases simply add W_INS, W_DEL, W_SUB
                         * to respective previous values.
                         ***********************************************************************/
                grid[i][j].w_del = grid[i - 1][j].dist + W_DEL;

                grid[i][j].w_ins = grid[i][j - 1].dist + W_INS;

                /***********************************************************************
                         * Then, find the minimum of the three
                         ***********************************************************************/
                grid[i][j].dist =
                        Math.min(Math.min(grid[i][j].w_subst, grid[i][j].w_del),
                                 grid[i][j].w_ins);
            };

            // This pass covers the rows past the shorter length, which the row pass cannot reach.
            if (i < len1) {
                for (j = i + 1; j <= len1; j++) {
                    // Check for equality. If so, no substitution cost at all
                    if (charsAreEqual(s1.charAt(j), s2.charAt(i)))
                        grid[j][i].w_subst = grid[j - 1][i - 1].dist;
                    else
                        grid[j][i].w_subst = grid[j - 1][i - 1].dist + W_SUB;

                    /***********************************************************************
                         * The following cases simply add W_INS, W_DEL, W_SUB
                         * to respective previous values.
                         ***********************************************************************/
                    grid[j][i].w_del = grid[j - 1][i].dist + W_DEL;

                    grid[j][i].w_ins = grid[j][i - 1].dist + W_INS;

                    /***********************************************************************
                         * Then, find the minimum of the three
                         ***********************************************************************/
                    grid[j][i].dist =
                            Math.min(Math.min(grid[j][i].w_subst, grid[j][i].w_del),
                                     grid[j][i].w_ins);
                }
            }
        }; // For loops

        // Adding 0.5 before the cast rounds to the nearest integer for non-negative values.
        int score = (int)(100-grid[len1][len2].dist*100.0/(Math.max(len1,len2))+0.5);
        // A score under 75 is raised to 75 when every space-separated token of input2 occurs in
        // input1: "MARTIN LUTHER KING" against "KING" scores 22 raw and returns 75. This step
        // makes the argument order matter.
        if (score < 75) {
            StringTokenizer st = new StringTokenizer(input2);
            boolean ifAll = true;
            while (st.hasMoreTokens()) {
                if (input1.indexOf(st.nextToken()) < 0) {
                    ifAll = false;
                    break;
                }
            }
                if (ifAll)
                    score = 75;
            return score;
        } else
            return score;

    } // editDistance

    /**
     * Interpolates the point at the fraction along the polyline by planar path length on the raw
     * ordinates. A fraction of 0 or less (including -1) gives the first vertex, exactly 1 the
     * last, and a single point is used as is. Points (0,0), (3,0), (3,4) at 0.5: total 7, target
     * 3.5, giving (3, 0.5).
     */
    private void setHouseNumberCoordinates() {
        if (geometry == null && ordinates == null)
            return;

        // A fraction above 1 leaves the coordinates at their initial 1000.
        if (percent > 1)
            return;

        double tmp_ordinates[] =
            (geometry == null) ? ordinates : geometry.getOrdinatesArray();
        double limitLongitude = 0, limitLatitude = 0;

        if (tmp_ordinates == null)
            return;

        // Ordinates are read as plain x,y pairs; a third ordinate per vertex would be misread.
        int dimension = 2;
        int numPoints = tmp_ordinates.length / dimension;

        if (numPoints == 0)
            return;
        else if (numPoints == 1) {
            limitLongitude = tmp_ordinates[0];
            limitLatitude = tmp_ordinates[1];
        } else if (percent <= 0.0) {
            limitLongitude = tmp_ordinates[0];
            limitLatitude = tmp_ordinates[1];
        } else if (percent == 1) {
            limitLongitude = tmp_ordinates[2 * (numPoints - 1)];
            limitLatitude = tmp_ordinates[2 * (numPoints - 1) + 1];
        } else {
            // interpolate the position along the polyline by path length
            limitLongitude = 0;
            limitLatitude = 0;
            int i;

            // The first loop measures every edge and the total; the second walks the edges until
            // the target length falls inside one.
            double pathlength = 0;
            double seglengthsofar = 0;
            double deltas[] = new double[numPoints - 1];
            for (i = 1; i < numPoints; i++) {
                double deltaX = (tmp_ordinates[2 * i] -
                                 tmp_ordinates[2 * (i - 1)]);
                double deltaY = (tmp_ordinates[2 * i + 1] -
                                 tmp_ordinates[2 * (i - 1) + 1]);
                deltas[i - 1] = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                pathlength += deltas[i - 1];
            }
            double totalLength = pathlength;
            pathlength *= percent;

            for (i = 1; i < numPoints; i++) {
                double deltaX = (tmp_ordinates[2 * i] -
                                 tmp_ordinates[2 * (i - 1)]);
                double deltaY = (tmp_ordinates[2 * i + 1] -
                                 tmp_ordinates[2 * (i - 1) + 1]);
                // Edges that end before the target are consumed whole; the one containing it is
                // split proportionally.
                if (seglengthsofar + deltas[i - 1] < pathlength)
                    seglengthsofar += deltas[i - 1];
                else {
                    limitLongitude =
                            tmp_ordinates[2 * (i - 1)] +
                            (pathlength - seglengthsofar) * deltaX /
                            deltas[i - 1];
                    limitLatitude =
                            tmp_ordinates[2 * (i - 1) + 1] + (pathlength -
                                                              seglengthsofar) *
                            deltaY / deltas[i - 1];

                    break;
                }
                // Falls back to the last vertex if the accumulated length reaches the total
                // without the target being placed.
                if (seglengthsofar >= totalLength) {
                    limitLongitude = tmp_ordinates[2 * (numPoints - 1)];
                    limitLatitude = tmp_ordinates[2 * (numPoints - 1) + 1];
                    break;
                };
            } //for

        }
        locLongitude = limitLongitude;
        locLatitude = limitLatitude;
        // Once the point is computed the geometry is dropped; the ordinates array is kept.
        geometry = null;
    }

    /**
     * Builds this candidate's flag string against the input road. Position 4 '#': input had no
     * number, or this candidate was located on a side; 5 'E': prefix equal; 6 'N': base name; 7
     * 'U': suffix; 8 'T': street type; 10 'B': area; 15 'P': postal code. The numeric code follows
     * from getMatchCode.
     */
    public void setMatchCode(GeocoderConfig config, Road inputRoad) {
        // Only positions 4 to 8, 10 and 15 are overwritten below; every other character keeps its
        // template value in matchVector.
        StringBuffer matchCode = new StringBuffer("???????????281C??");

        // A located candidate needs a non-negative fraction and a side of 'L' or 'R'.
        if ((inputRoad.houseNumber <= 0 && inputRoad.houseNumber2 == null) ||
            ((percent >= 0) &&
             ((side == 'R') || (side == 'L'))))
            matchCode.setCharAt(4, '#');

        if (stringsAreEqual(streetPrefix, inputRoad.streetPrefix))
            matchCode.setCharAt(5, 'E');

        if (stringScore == 100)
            matchCode.setCharAt(6, 'N');

        // When the candidate lacks a suffix or after-type that the input has, the input name
        // extended with them is compared with the candidate's base name; scoring at least
        // stringScore sets N, U and T together. Input "OAK" with "ST" against base "OAK ST" scores
        // 100 and sets all three.
        if ((stringsAreEqual(streetSuffix, null) &&
             !stringsAreEqual(inputRoad.streetSuffix, null)) ||
            (stringsAreEqual(streetTypeAfter, null) &&
             !stringsAreEqual(inputRoad.streetTypeAfter, null))
            ) {
            String bname = inputRoad.baseName;
            if (stringsAreEqual(streetTypeAfter, null) &&
                !stringsAreEqual(inputRoad.streetTypeAfter, null)) {
                if ("Y".equals(inputRoad.streetTypeAttached))
                    bname = new StringBuffer().append(bname).append(inputRoad.streetTypeAfter).toString();
                else
                    bname = new StringBuffer().append(bname).append(" ").append(inputRoad.streetTypeAfter).toString();
            };

            if (stringsAreEqual(streetSuffix, null) &&
                !stringsAreEqual(inputRoad.streetSuffix, null))
                bname = new StringBuffer().append(bname).append(" ").append(inputRoad.streetFullSuffix).toString();

            if (editDistance(baseName, bname) >= stringScore) {
                matchCode.setCharAt(6, 'N');
                matchCode.setCharAt(8, 'T');
                matchCode.setCharAt(7, 'U');
            }
        }
        // The suffix flag is also set when the candidate's non-blank suffix equals the input's
        // prefix.
        if (stringsAreEqual(streetSuffix, inputRoad.streetSuffix) ||
                   (!stringsAreEqual(null, streetSuffix) &&
                    stringsAreEqual(streetSuffix, inputRoad.streetPrefix)))
            matchCode.setCharAt(7, 'U');

        // Types match when both positions agree (equal, or the candidate's type starts with the
        // input's), or when both agree crosswise. Candidate after-type "STREET" with no
        // before-type matches input after-type "ST".
        if (((stringsAreEqual(streetTypeBefore, inputRoad.streetTypeBefore)) ||
             (!stringsAreEqual(null, streetTypeBefore) &&
              !stringsAreEqual(null, inputRoad.streetTypeBefore) &&
              (streetTypeBefore.startsWith(inputRoad.streetTypeBefore)))) &&
            ((stringsAreEqual(streetTypeAfter, inputRoad.streetTypeAfter)) ||
             (!stringsAreEqual(null, streetTypeAfter) &&
              !stringsAreEqual(null, inputRoad.streetTypeAfter) &&
              (streetTypeAfter.startsWith(inputRoad.streetTypeAfter)))))
            matchCode.setCharAt(8, 'T');
        else if (((stringsAreEqual(streetTypeBefore, inputRoad.streetTypeAfter)) ||
                  (!stringsAreEqual(null, streetTypeBefore) &&
                   !stringsAreEqual(null, inputRoad.streetTypeAfter) &&
                   (streetTypeBefore.startsWith(inputRoad.streetTypeAfter)))) &&
                 ((stringsAreEqual(streetTypeAfter, inputRoad.streetTypeBefore)) ||
                  (!stringsAreEqual(null, streetTypeAfter) &&
                   !stringsAreEqual(null, inputRoad.streetTypeBefore) &&
                   (streetTypeAfter.startsWith(inputRoad.streetTypeBefore)))))
            matchCode.setCharAt(8, 'T');

        // A municipality area always counts; a settlement area counts only when its id equals the
        // candidate's settlementId.
        if (area != null) {
            if (area.isMunicipality() ||
                (area.isSettlement() && area.areaId == settlementId))
                matchCode.setCharAt(10, 'B');
        };

        // Postal flag when the input code is blank, the candidate has none, or the candidate's
        // starts with the input's: "94065" matches input "9406".
        if ((stringsAreEqual(inputRoad.postalCode, "")) || (postalCode == null) ||
            postalCode.startsWith(inputRoad.postalCode))
            matchCode.setCharAt(15, 'P');

        matchVector = new String(matchCode);
        // getMatchCode reads the same flags from the buffer, so the vector and the code stay
        // consistent.
        this.matchCode = getMatchCode(matchCode);
    }

    /**
     * All four street-name flags must be set; getExactMatch uses this in its second pass when the
     * house number is ignored.
     */
    private boolean streetNameMatched() {
        if (matchVector.charAt(6) == 'N' &&
            matchVector.charAt(5) == 'E' &&
            matchVector.charAt(7) == 'U' &&
            matchVector.charAt(8) == 'T') {
            return true;
        } else
            return false;
    }

    private boolean settlementMatched() {
        if (matchVector.charAt(10) == 'B') {
            return true;
        } else
            return false;
    }

    private boolean postalCodeMatched() {
        if (matchVector.charAt(15) == 'P') {
            return true;
        } else
            return false;
    }

    private boolean baseNameMatched() {
        return (matchVector.charAt(6) == 'N');
    }

    private boolean streetTypeMatched() {
        return (matchVector.charAt(8) == 'T');
    }

    private boolean prefixSuffixMatched() {
        return (matchVector.charAt(7) == 'U' &&
                matchVector.charAt(5) == 'E');
    }

    private boolean houseNumberMatched() {
        return (matchVector.charAt(4) == '#');
    }

    /**
     * Adds to matchScore, which starts at 0 and gets one call per candidate in the fetch methods.
     * Weights: area 200, postal 100 or postalScore, name 400 or 4 × stringScore, house number 300,
     * prefix 50, suffix 50, type 200; at most 1300. All flags except house number, with
     * postalScore 80, give 980.
     */
    public void setMatchScore() {
        if (matchVector.charAt(10) == 'B')
            matchScore += 200;
        if (matchVector.charAt(15) == 'P')
            matchScore += 100;
        else
            matchScore += postalScore;

        if (matchVector.charAt(6) == 'N')
            matchScore += 400;
        else
            matchScore += 4 * stringScore;

        if (matchVector.charAt(4) == '#')
            matchScore += 300;
        if (matchVector.charAt(5) == 'E')
            matchScore += 50;
        if (matchVector.charAt(7) == 'U')
            matchScore += 50;
        if (matchVector.charAt(8) == 'T')
            matchScore += 200;
    }

    /**
     * Flags are tested in nesting order area, postal, name, house number, then prefix, suffix and
     * type together, so a missing outer flag hides the inner ones: area, postal and name without a
     * house number give 3.
     */
    public static int getMatchCode(StringBuffer inputString) {
        int matchCode = 11;
        if (inputString.charAt(10) == 'B') {
            matchCode = 10;
            if (inputString.charAt(15) == 'P') {
                matchCode = 4;
                if (inputString.charAt(6) == 'N') {
                    matchCode = 3;
                    if (inputString.charAt(4) == '#') {
                        matchCode = 2;
                        if (inputString.charAt(5) == 'E' &&
                        inputString.charAt(7) == 'U' &&
                            inputString.charAt(8) == 'T') {
                            matchCode = 1;
                        };
                    }
                }
            }

        };

        return matchCode;
    }

    // Compares trimmed strings; null is equal to a blank string
    public static boolean stringsAreEqual(String inputString1,
                                          String inputString2) {
        // Two nulls are equal and "  A " equals "A"; calls of the form stringsAreEqual(x, null)
        // elsewhere test whether x is null or blank.
        if (inputString1 == null) {
            return (inputString2 == null ||
                    (inputString2.trim().length() == 0)) ?
                true : false;
        } else if (inputString2 == null) {
            return (inputString1 == null ||
                    (inputString1.trim().length() == 0)) ?
                true : false;
        } else
            return inputString1.trim().equals(inputString2.trim());
    }

    // Removes dots; with isStr, also drops spaces that are followed by a later dot
    private String removeDot(String input, boolean isStr) {
        StringBuffer output;
        if (input == null)
            return null;
        if (input.trim().length() == 0)
            return input.trim();
        output = new StringBuffer(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c != '.') {
                if (!Character.isSpaceChar(c)) {
                    output.append(c);
                } else if (isStr && input.indexOf(".", i) > 0) {

                } else
                    output.append(c);
            }
            ;
        }
        return output.toString();
    }

    /**
     * Each flag the mode demands needs its vector flag set; run on candidates right after
     * setMatchCode and again inside getGoodMatch.
     */
    public boolean matchModeMet(MatchMode inputMode) {
        if (inputMode.matchBaseName && !baseNameMatched())
            return false;

        if (inputMode.matchBuiltupArea && !settlementMatched())
            return false;

        if (inputMode.matchHouseNumber && !houseNumberMatched())
            return false;

        if (inputMode.matchPostalCode && !postalCodeMatched())
            return false;

        if (inputMode.matchStreetSuffixPrefix && !prefixSuffixMatched())
            return false;

        if (inputMode.matchStreetType && !streetTypeMatched())
            return false;

        return true;
    }
}
