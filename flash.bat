avrdude -c arduino -p atmega328p -P %1 -b 115200 -D -U flash:w:%2:i
