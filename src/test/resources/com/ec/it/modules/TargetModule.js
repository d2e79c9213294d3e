var form = {title: 'target'};
