package com.peltera.watchface.cruisecontrol.weather.OpenWeather;

/**
 * Maps OpenWeather condition codes to the app's own condition numbers. Any code that no branch
 * matches ends at 3200, including gaps such as 322-499 and 505-510.
 */
public class ConvertCondition{

    //Convert the weather condition code used by the API in user friendly weather condition

    public static int ConvertConditionResult(int code){

        //Thunderstorm
        if (code >= 200 &&  code <= 232){
            //Thunder or strong thunder
            return 4;
        }
        //Drizzle
        if (code >= 300)
        {
            // Only the upper bound is tested here. The enclosing code >= 300 check supplies the
            // lower bound, so 300-321 all return 9.
            if (code <= 312){
                //Drizzle
                return 9;
            }
            if (code <= 321){
                //Light rain
                return 9;
            }
        }
        //Rain
        if (code >= 500)
        {
            // Upper bounds only; 500-504 depends on the enclosing >= 500 check. 505-510 and
            // 512-519 match nothing and fall through to 3200.
            if (code <= 501){
                //Rain
                return 11;
            }
            if (code <= 504){
                //Heavy rain
                return 12;
            }
            if (code == 511){
                //Freezing rain
                return 10;
            }
            if (code >= 520 && code <=521){
                //Rain
                return 11;
            }
            if (code >= 522 && code <= 531){
                //Heavy rain
                return 12;
            }
        }
        //Snow
        if (code >= 600)
        {
            if (code == 600){
                //Light snow
                return 14;
            }
            if (code == 601){
                //Snow
                return 16;
            }
            if (code == 602){
                //Heavy snow
                return 41;
            }
            // Codes between the listed snow values (603-610, 613-614, 623-700) fall through every
            // later block to 3200.
            if (code >= 611 && code <= 612){
                //Sleet
                return 8;
            }
            if (code >= 615 && code <= 616){
                //Rain and snow
                return 5;
            }
            if (code >= 617 && code <=620){
                //Light snow and rain
                return 5;
            }
            if (code >= 621 && code <= 622){
                //Freezing rain
                return 10;
            }
        }
        //Atmosphere
        if (code >= 701)
        {
            // 701-771 share one result. 772-780 and 782-799 reach 3200.
            if (code <= 771){
                //Mist, sand, dust
                return 15;
            }
            if (code == 781){
                //Tornado
                return 2;
            }
        }
        //Clouds
        if (code >= 800)
        {
            if (code == 800){
                //Clear
                return 32;
            }
            // 801-804 all map to 44. 805-899 fall through to 3200.
            if (code <= 804){
                //Cloudy
                return 44;
            }
        }
        //Extreme
        if (code >= 900)
        {
            // 900-902 share one result. 907-950 match nothing and return 3200.
            if (code <= 902){
                //Tornado
                return 2;
            }
            if (code == 903){
                //Cold
                return 25;
            }
            if (code == 904){
                //Hot
                return 36;
            }
            if (code == 905){
                //Windy
                return 24;
            }
            if (code == 906){
                //Hail
                return 17;
            }
        }
        //Additional
        if (code >= 951)
        {
            if (code == 951){
                //Clear
                return 44;
            }
            // 951 has already returned above, so this covers 952-955. Likewise 957-959 below
            // follow 956.
            if (code <= 955){
                //Wind
                return 20;
            }
            if (code == 956){
                //Wind and sand
                return 24;
            }
            if (code <= 959){
                //Wind
                return 24;
            }
            if (code == 960){
                //Thunderstorm
                return 37;
            }
            if (code == 961){
                return 2;
            }
            if (code == 962){
                //Hurricane
                return 2;
            }
        }
        // Fallback for every unmatched code, including values below 200 and above 962.
        return 3200;
    }
}
