// Şubenin sunucusunu başlatır: durumunu durum.json'a yazar, ag.json değiştikçe günceller.
'use strict';
const fs = require('fs');
const path = require('path');

// The service sets BRARALIN_HOME; without it, home is the folder this copy lies in.
const home = process.env.BRARALIN_HOME || __dirname;
const log = process.env.ANA_KASA_LOG || path.join(home, 'sunucu.log');
const status = path.join(home, 'durum.json');
const network = path.join(home, 'ag.json');

function addresses() {
  try {
    return JSON.parse(fs.readFileSync(network, 'utf8')).addresses;
  } catch (e) {
    return [];
  }
}

function writeStatus() {
  fs.writeFileSync(status, JSON.stringify({
    state: 'running',
    message: 'Şubenin sunucusu bu cihazda çalışıyor',
    at: Date.now(),
    addresses: addresses(),
  }));
}

writeStatus();
fs.appendFileSync(log, new Date().toISOString() + ' ana kasa sunucusu başladı (pid ' + process.pid + ')\n');
// Watching the file keeps the process running until it is stopped.
fs.watchFile(network, { interval: 1000 }, writeStatus);
