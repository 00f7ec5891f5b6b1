/*
 * Holds a speed-test host with a name and country and builds the fixed HTTP download and upload
 * URLs on that host.
 */
package com.vector.minify.internettestutils;

import java.io.Serializable;

public class TestPointModel implements Serializable {

  private String testPointName;
  private String testCountry;
  private String testPointHost;

  public TestPointModel(String testPointName, String testPointHost, String testCountry) {
    this.testPointName = testPointName;
    this.testPointHost = testPointHost;
    this.testCountry = testCountry;
  }

  public String getTestPointName() {
    return testPointName;
  }

  public String getTestCountry() {
    return testCountry;
  }

  public String getTestPointHost() {
    return testPointHost;
  }

  public String getTestPointDownload() {
    return "http://" + testPointHost + "/speedtest/random4000x4000.jpg";
  }

  public String getTestPointUpload() {
    return "http://" + testPointHost + "/speedtest/upload.php";
  }

  @Override
  public String toString() {
    return testPointName;
  }
}
