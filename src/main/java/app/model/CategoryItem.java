/*
 * A mutable row that the list queries fill through setters and the adapter reads. CbacScoreLoader
 * writes the score later from its worker thread. isCbacScorePending combines the enrolled flag and
 * the score to decide whether that load is still needed.
 */
package app.model;

import java.util.Date;

/**
 * One person row of the dashboard and family member lists. The writers and the list adapter use
 * different names for the same field (setId / setIndividualId / getIndividualId,
 * setGenderId / setGender / getGender, setMobileNumber / getPhoneNumber,
 * setScore / setCbacScore / getCbacScore); each group shares one field.
 */
public class CategoryItem {
    private String individualId;
    private String name;
    /**
     * A primitive, so it reads 0 until setAge is called.
     */
    private int age;
    private String gender;
    private String mobileNumber;
    /**
     * The array is stored and returned without copying, so changes made to it show in the row.
     */
    private byte[] photo;
    /**
     * Null means the score is not yet known. CbacScoreLoader sets "-" when it finds no score, and
     * "-" is not null.
     */
    private String cbacScore;
    /**
     * Has no getter; only isCbacScorePending reads it.
     */
    private boolean enrolled;
    private Date dateOfBirth;

    public String getIndividualId() {
        return individualId;
    }

    public void setIndividualId(String individualId) {
        this.individualId = individualId;
    }

    public void setId(String id) {
        this.individualId = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setGenderId(String genderId) {
        this.gender = genderId;
    }

    public String getPhoneNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    public String getCbacScore() {
        return cbacScore;
    }

    public void setCbacScore(String cbacScore) {
        this.cbacScore = cbacScore;
    }

    public void setScore(String score) {
        this.cbacScore = score;
    }

    public void setEnrolled(boolean enrolled) {
        this.enrolled = enrolled;
    }

    /**
     * An enrolled person whose list query brought no score has it loaded later, row by row
     * (IndividualSearchAdapter hands it to CbacScoreLoader, which sets it).
     */
    public boolean isCbacScorePending() {
        // An enrolled row with a null score gives true. After CbacScoreLoader sets a score or "-",
        // it gives false. A row that is not enrolled never counts as pending.
        return enrolled && cbacScore == null;
    }

    /** Null unless a writer knows the date of birth; the list then shows getAge(). */
    public Date getDateOfBirth() {
        return dateOfBirth;
    }
}
