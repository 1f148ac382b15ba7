/*
 * Maps the individual table through ORMLite, keyed by a string id. Setters take Date objects and
 * store them as text. Transaction and creation times use "yyyy-MM-dd HH:mm:ss", and birth and
 * enrollment dates use "yyyy-MM-dd"; getDateOfBirth parses the birth text back. Family and
 * subcenter are foreign objects refreshed on read, so loading one person also queries those rows.
 * The idType and idNo fields live only in memory and are filled by callers.
 */
package org.daldanex.ncd.common.ormlite;

import reporting.CrashReporter;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class represents the table to store the information of an individual.
 *
 *<p>
* individual Table Fields: <ul>
 * <li> Id
 * <li> Name
 * <li> surname
 * <li> Gender_Id
 * <li> Date_Of_Birth
 * <li> Approximate_Age
 * <li> Father_Name
 * <li> Mobile_Number
 * <li> Enrollment_Date
 * <li> Email_Id
 * <li> Health_Id
 * <li> Family_Id
 * <li> Health_Insurance
 * <li> Health_Insurance_Details
 * <li> Marital_Status
 * <li> Lat_Long
 * <li> Additional_Details
 * <li> Head
 * <li> Subcenter_Id
 * <li> Txn_Sub_Center
 * <li> Created_Time
 * <li> Created_User
 * <li> ind_state
 * <li> Global_Txn_Num
 * <li> Indv_Txn_Num
 * <li> Lat_Long
 * <li> Sync_Time
 * <li> Txn_Time
 * <li> Txn_User_id
 * </ul>
 */
@DatabaseTable(tableName = "individual")
public class individual {

    // GENERAl FIELDS

    @DatabaseField(defaultValue = "0")
    private int ind_state;
    /**
     * NOT NULL in the schema, but a primitive int is never null; it stays 0 until setGlobalTxnNum
     * runs.
     */
    @DatabaseField(canBeNull = false)
    private int global_txn_num;
    @DatabaseField(canBeNull = false)
    private int indv_txn_num;
    @DatabaseField
    private String lat_long;
    @DatabaseField
    private String sync_time;
    /**
     * NOT NULL column that only setTxnTime fills in Java, so call it before creating the row.
     */
    @DatabaseField(canBeNull = false)
    private String txn_time;
    @DatabaseField
    private String txn_user_id;
    @DatabaseField
    private String txn_sub_center;
    @DatabaseField
    private String created_time;
    @DatabaseField
    private String created_user;


    //BASIC INFO FIELDS

    @DatabaseField(canBeNull = false, unique = true, id = true, columnName = "id")
    private String id;
    /**
     * Name, gender and birth date are all NOT NULL columns, so setName, setGenderId and
     * setDateOfBirth must run before create.
     */
    @DatabaseField(canBeNull = false)
    private String name;
    @DatabaseField
    private String surname;
    @DatabaseField(canBeNull = false)
    private String gender_id;
    /**
     * Kept as "yyyy-MM-dd" text: setDateOfBirth writes it and getDateOfBirth parses it.
     */
    @DatabaseField(canBeNull = false)
    private String date_of_birth;
    /**
     * A primitive int, so an age that was never set reads back as 0 rather than null.
     */
    @DatabaseField
    private int approximate_age;
    @DatabaseField
    private String father_name;
    @DatabaseField
    private String mobile_number;
    @DatabaseField
    private String email_id;
    @DatabaseField
    private String health_id;




    // Other INFO

    @DatabaseField
    private String marital_status;
    @DatabaseField
    private boolean head;
    @DatabaseField
    private String enrollment_date;         // Format yyyy-mm-dd
    @DatabaseField
    private String additional_details;
    @DatabaseField
    private boolean temp_user;

    @DatabaseField
    private String health_insurance_details;
    /**
     * A boxed Boolean, so the column can hold null as a third state; unboxing a null value from
     * getHealthInsurance into a boolean throws NullPointerException.
     */
    @DatabaseField
    private Boolean health_insurance;

    // Foreign Keys
    @DatabaseField(foreign = true, columnName = "family_id", maxForeignAutoRefreshLevel = 8, foreignAutoRefresh = true )
    private family family_id;

    /**
     * Not-null foreign subcenter, refreshed on read at ORMLite's default depth, whereas family
     * allows eight levels.
     */
    @DatabaseField(foreign = true, columnName = "subcenter_id", canBeNull = false, foreignAutoRefresh = true)
    private subcenter subcenter_id;




    // SETTERS

    public void setTxnTime(Date txnTime){
        // Stored as 24-hour, English-locale text in the default time zone; for example, 3:07:05 pm
        // is stored as 15:07:05.
        String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(txnTime);
        this.txn_time = dateString;
    }

    /**
     * Parses date_of_birth with a lenient SimpleDateFormat. Out-of-range parts roll over, so month
     * 13 becomes January of the next year, and any text after the date is ignored. The result's
     * time of day is midnight in the default time zone.
     */
    public Date getDateOfBirth() {
        Date date = null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {
            date = format.parse(date_of_birth);
        } catch (ParseException e) {
            // A ParseException is rewrapped with the same message and offset and passed to
            // CrashReporter.CrashReport; the method then returns null, so callers must handle a
            // null Date.
            new CrashReporter.CrashReport("Parse Exception", new ParseException(e.getMessage(), e.getErrorOffset()));
        }

        return date;
    }

    public void setCreatedTime(Date createdTime) {
        String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(createdTime);
        this.created_time = dateString;
    }

    /**
     * Keeps only the calendar day in the default time zone and drops any time of day in the Date.
     */
    public void setDateOfBirth(Date dateOfBirth) {
        String dateString = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(dateOfBirth);
        this.date_of_birth = dateString;
    }

    /**
     * Uses the same day-only "yyyy-MM-dd" text as the birth date.
     */
    public void setEnrollmentDate(Date enrollmentDate) {
        String dateString = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(enrollmentDate);
        this.enrollment_date = dateString;
    }

    /**
     * Only the family's id is written to the family_id column; a null family leaves that column
     * null.
     */
    public void setFamilyId(family familyId) {
        this.family_id = familyId;
    }

    public void setFatherName(String fatherName){
        this.father_name = fatherName;
    }

    public void setGenderId(String genderId){
        this.gender_id = genderId;
    }

    public void setGlobalTxnNum(int globalTxnNum){
        this.global_txn_num = globalTxnNum;
    }

    public void setHead(boolean head) {
        this.head = head;
    }

    public void setHealthId(String healthId) {
        this.health_id = healthId;
    }

    public void setHealthInsurance(Boolean healthInsurance) {
        this.health_insurance = healthInsurance;
    }

    public void setHealthInsuranceDetails(String healthInsuranceDetails) {
        this.health_insurance_details = healthInsuranceDetails;
    }

    /**
     * Sets the primary key that ORMLite's create and update use to locate the row.
     */
    public void setId(String id){
        this.id = id;
    }

    public void setIndvTxnNum(int indvTxnNum){
        this.indv_txn_num = indvTxnNum;
    }

    public void setLatLong(String latLong){
        this.lat_long = latLong;
    }

    public void setMaritalStatus(String maritalStatus){
        this.marital_status = maritalStatus;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobile_number = mobileNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Must be called before create, because subcenter_id is NOT NULL.
     */
    public void setSubcenterId(subcenter subcenterId){
        this.subcenter_id = subcenterId;
    }


    public void setSurname(String surname) {
        this.surname = surname;
    }

    public void setTempUser(boolean tempUser) {
        this.temp_user = tempUser;
    }

    public void setTxnSubCenter(String txnSubCenter){
        this.txn_sub_center = txnSubCenter;
    }

    public void setTxnUserId(String txnUserId){
        this.txn_user_id = txnUserId;
    }



    // GETTERS

    public String getAdditionalDetails(){
        return additional_details;
    }

    public int getApproximateAge(){
        return approximate_age;
    }

    /**
     * Returns the stored text, not a Date; parse it with "yyyy-MM-dd HH:mm:ss" if a Date is
     * needed.
     */
    public String getCreatedTime(){
        return created_time;
    }

    public String getCreatedUser(){
        return created_user;
    }

    public String getEmailId(){
        return email_id;
    }

    /**
     * Returns the raw "yyyy-MM-dd" text, or null when no enrollment date was set.
     */
    public String getEnrollmentDate(){
        return enrollment_date;
    }

    /**
     * Returns the family loaded by auto-refresh on read, or null when the row has no family.
     */
    public family getFamilyId(){
        return family_id;
    }

    public String getFatherName(){
        return father_name;
    }

    public String getGenderId() {
        return gender_id;
    }

    public String getHealthId() {
        return health_id;
    }

    public Boolean getHealthInsurance() {
        return health_insurance;
    }

    public String getHealthInsuranceDetails() {
        return health_insurance_details;
    }

    public String getId(){
        return id;
    }



    public String getMaritalStatus(){
        return marital_status;
    }

    public String getMobileNumber() {
        return mobile_number;
    }

    public String getName(){
        return name;
    }

    public String getSurname(){
        return surname;
    }

    public boolean isHead(){
        return head;
    }

    // Setter
    public void setAdditionalDetails(String additionalDetails){
        this.additional_details = additionalDetails;
    }

    public void setApproximateAge(int approximateAge){
        this.approximate_age = approximateAge;
    }

    public void setCreatedUser(String createdUser){
        this.created_user = createdUser;
    }

    public void setEmailId(String emailId){
        this.email_id = emailId;
    }

    /*
     * The search list reads each person's ID type and number with the row (from id_mgmt); they
     * are no columns of this table.
     */
    private String idType;
    private String idNo;

    public String getIdType() {
        return idType;
    }

    /**
     * The type here is a String, while id_mgmt holds it as an int, so copying between the two
     * needs a conversion.
     */
    public void setIdType(String idType) {
        this.idType = idType;
    }

    public String getIdNo() {
        return idNo;
    }

    public void setIdNo(String idNo) {
        this.idNo = idNo;
    }
}
