/*
 * Plain data holder for a claim record: every value is an unvalidated String, the constructor
 * fills only the two SIM number parts, and every other field stays null until its setter is
 * called.
 */
package com.example.tajnehme.lifeinsurance;

public class Claim {

    private String insuredMSISDN;
    private String SIMNDC;
    private String SIMSN;
    private String firstName;
    private String middleName;
    private String lastName;
    private String dateOfBirth;
    private String idImage;
    private String benRelation;
    /**
     * Capitalised unlike the other fields, which is why setDateOfDeath can assign it without this:
     * its parameter name differs only in case.
     */
    private String DateOfDeath;
    private String idDeathImage;

    public String getIdDeathImage() {
        return idDeathImage;
    }

    public void setIdDeathImage(String idDeathImage) {
        this.idDeathImage = idDeathImage;
    }

    public String getDateOfDeath() {
        return DateOfDeath;
    }

    public void setDateOfDeath(String dateOfDeath) {
        DateOfDeath = dateOfDeath;
    }

    /**
     * Only the NDC and SN parts are required here; names, birth date, images, relation, death date
     * and insuredMSISDN stay null, so any reader must handle null for fields that were never set.
     */
    public Claim(String SIMNDC, String SIMSN) {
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

    public String getBenRelation() {
        return benRelation;
    }

    public void setBenRelation(String benRelation) {
        this.benRelation = benRelation;
    }

    public String getInsuredMSISDN() {
        return insuredMSISDN;
    }

    public void setInsuredMSISDN(String insuredMSISDN) {
        this.insuredMSISDN = insuredMSISDN;
    }



}
