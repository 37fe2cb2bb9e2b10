/*
 * Decodes a symbol string into digits and accepts the result only if a checksum at its start
 * matches. decodificar stores the input in fields, calcularCRC turns the leading symbols into the
 * expected checksum, simbolos2Digitos turns the rest into digits using a shift seeded by that
 * checksum, and calcularCRC8 recomputes a CRC-8 over those digits for comparison. The methods pass
 * data through instance fields, so they rely on decodificar setting cadenaCodificada and cadenaCRC
 * first.
 */
package ar.com.mineren.mobile.model;

public class BarcodeDecoder{
    private String alfabeto = "8261053497";
    private int base = alfabeto.length();
    /**
     * Number of leading checksum symbols: with base 10, log(255)/log(10) is about 2.41, which
     * rounds up to 3.
     */
    private int numeroDigitosCRC = (int)Math.ceil(Math.log(255)/Math.log(base));
    private String cadenaCodificada = "";
    private String cadenaDecodificada = "";
    private String cadenaDecodificadaCRC = "";
    private String cadenaCRC = "";
    private int crc = 0;

    /**
     * Input must be at least numeroDigitosCRC symbols long, or substring throws; a checksum
     * mismatch returns an empty string instead of the digits.
     */
    public String decodificar(String codificacion){
        cadenaCodificada = codificacion;
        cadenaCRC = codificacion.substring(0,numeroDigitosCRC);
        crc = calcularCRC();
        simbolos2Digitos(crc);
        int crcTest = calcularCRC8(cadenaDecodificada,cadenaDecodificada.length());
        if(crcTest == crc){
            return cadenaDecodificada;
        }else {
            return "";
        }
    }

    /**
     * For each symbol, subtracts the current shift from its alphabet index and wraps the result
     * into 0..base-1; the shift starts at the checksum and grows by one per symbol. With checksum
     * 5, index 2 gives 2-5=-3, which becomes 10-3=7. A value of -10 first becomes 10, and the
     * final modulo turns it into 0.
     */
    public void simbolos2Digitos(long difDNI)
    {
        int desplazamiento = 0;
        long desplazamiento2;
        String cadena2Decodificar = cadenaCodificada.substring(numeroDigitosCRC);
        while(desplazamiento < cadena2Decodificar.length()){
            desplazamiento2 = difDNI + 1;
            long valuePosition;
            valuePosition = alfabeto.indexOf(cadena2Decodificar.charAt(desplazamiento));
            valuePosition = valuePosition - difDNI;
            if (valuePosition < 0){
                valuePosition = base - (-valuePosition % base);
            }
            valuePosition = valuePosition % base;
            cadenaDecodificada = cadenaDecodificada + valuePosition;
            desplazamiento++;
            difDNI = desplazamiento2;
        }
    }

    /**
     * Uses the same wrap as simbolos2Digitos, but the shift is the symbol's position, so indices
     * 3, 0 and 9 give 3, 9 and 7, which parse as 397.
     */
    public int calcularCRC()
    {
        int desplazamiento = 0;
        int desplazamiento2;
        int valuePosition;
        while(desplazamiento < cadenaCRC.length()){
            desplazamiento2 = desplazamiento + 1;
            valuePosition = alfabeto.indexOf(cadenaCRC.charAt(desplazamiento));
            valuePosition = valuePosition - desplazamiento;
            if(valuePosition < 0) {
                valuePosition = base - (-valuePosition % base);
            }
            valuePosition = valuePosition % base;
            cadenaDecodificadaCRC = cadenaDecodificadaCRC + valuePosition;
            desplazamiento = desplazamiento2;
        }
        return Integer.parseInt(cadenaDecodificadaCRC);
    }

    /**
     * Bitwise CRC-8 over each character's code point, least significant bit first: when the
     * register's low bit differs from the input bit, the shifted register is xored with 0x8c. The
     * result stays within 0..255.
     */
    int calcularCRC8(String cadena2Decodificar, int longitud) {
        int crc = 0;
        int extractByte;
        int i = 0;
        while (longitud-- != 0) {
            extractByte = cadena2Decodificar.codePointAt(i);
            for (int tempI = 8; tempI != 0; tempI--) {
                int sum = (crc ^ extractByte);
                sum = (sum & 0x01);
                crc >>= 1;
                if (sum != 0) {
                    crc ^= 0x8c;
                }
                extractByte >>= 1;
            }

            i++;
        }
        return crc;
    }

    public String getCadenaDecodificada() {
        return cadenaDecodificada;
    }

    public void setCadenaDecodificada(String cadenaDecodificada) {
        this.cadenaDecodificada = cadenaDecodificada;
    }

    public String getCadenaDecodificadaCRC() {
        return cadenaDecodificadaCRC;
    }

    public void setCadenaDecodificadaCRC(String cadenaDecodificadaCRC) {
        this.cadenaDecodificadaCRC = cadenaDecodificadaCRC;
    }


}
