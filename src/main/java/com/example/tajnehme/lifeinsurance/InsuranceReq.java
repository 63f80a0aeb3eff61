/*
 * Mutable request object that holds everything for a new insurance application as Strings. It
 * covers the SIM identity (two number parts plus an IMSI), the insured person's names, birth date
 * and ID image, the beneficiary's names, ID image and relation, the period and the request source.
 * Only the SIM number parts are given at construction; the rest are filled through setters, and
 * nothing here checks format or presence.
 */
package com.example.tajnehme.lifeinsurance;

public class InsuranceReq {
    private String SIMNDC;
    private String SIMSN;
    /**
     * Not taken by the constructor, so it is null unless setSIMIMSI is called.
     */
    private String SIMIMSI;
    private String firstName;
    private String middleName;
    private String lastName;
    private String dateOfBirth;
    private String idImage;
    /**
     * The beneficiary group mirrors the insured person's name and image fields but is stored
     * separately; setting one group never changes the other.
     */
    private String benFirstName;
    private String benMiddleName;
    private String benLastName;
    private String benIdImage;
    private String benRelation;
    /**
     * Free text, with no unit or range enforced here.
     */
    private String insurancePeriod;
    private String reqSource;

    /**
     * Unlike Claim, this class has no MSISDN field; the line is identified only by the NDC and SN
     * pair passed here.
     */
    public InsuranceReq(String SIMNDC, String SIMSN) {
        this.SIMNDC = SIMNDC;
        this.SIMSN = SIMSN;
    }
    public String getSIMNDC() {
        return SIMNDC;
    }

    public void setSIMNDC(String SIMNDC) {
        this.SIMNDC = SIMNDC;
    }

    public String getSIMSN() {
        return SIMSN;
    }

    public void setSIMSN(String SIMSN) {
        this.SIMSN = SIMSN;
    }

    public String getSIMIMSI() {
        return SIMIMSI;
    }

    public void setSIMIMSI(String SIMIMSI) {
        this.SIMIMSI = SIMIMSI;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getIdImage() {
        return idImage;
    }

    public void setIdImage(String idImage) {
        this.idImage = idImage;
    }

    public String getBenFirstName() {
        return benFirstName;
    }

    public void setBenFirstName(String benFirstName) {
        this.benFirstName = benFirstName;
    }

    public String getBenMiddleName() {
        return benMiddleName;
    }

    public void setBenMiddleName(String benMiddleName) {
        this.benMiddleName = benMiddleName;
    }

    public String getBenLastName() {
        return benLastName;
    }

    public void setBenLastName(String benLastName) {
        this.benLastName = benLastName;
    }

    public String getBenIdImage() {
        return benIdImage;
    }

    public void setBenIdImage(String benIdImage) {
        this.benIdImage = benIdImage;
    }

    public String getBenRelation() {
        return benRelation;
    }

    public void setBenRelation(String benRelation) {
        this.benRelation = benRelation;
    }

    public String getInsurancePeriod() {
        return insurancePeriod;
    }

    public void setInsurancePeriod(String insurancePeriod) {
        this.insurancePeriod = insurancePeriod;
    }

    public String getReqSource() {
        return reqSource;
    }

    public void setReqSource(String reqSource) {
        this.reqSource = reqSource;
    }


}
